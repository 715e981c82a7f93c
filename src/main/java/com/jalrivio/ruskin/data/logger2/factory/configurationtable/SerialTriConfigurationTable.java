/*
 * Models configuration table 24 for a three-slot serial module together with a nested SL
 * configuration table. Each slot has an address, a control-flag byte and a type string. The table
 * is filled from a key-value map by set, converted to and from a little-endian binary image with a
 * CRC by getBytes and setBytes, and rendered as JSON or text. Table id 10 is routed to the nested
 * SL table, and every other id to this table's own image.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SerialTriConfigurationTable implements Configuration {
    
    private int version;
    private int tableSize;
    /**
     * The slot arrays have NUM_OF_MODULE_SLOTS entries, and the setters and getters copy them so
     * that callers do not share the internal arrays.
     */
    private int[] slotAddresses;
    private int[] slotControlFlags;
    private String[] slotTypes;
    private int baseAddress;
    private SerialSLConfigurationTable slConfigurationTable;
    
    public static final int ID = 24;
    public static final int NUM_OF_MODULE_SLOTS = 3;
    /**
     * Bit masks with the values 1, 2 and 4 for a slot's control flags, flipped with
     * toggleFlagOnSlot.
     */
    public static final int UART_FLAG = 1;
    public static final int UART_INVERTED_FLAG = 1 << 1;
    public static final int FORCE_RS232_FLAG = 1 << 2;
    
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    /**
     * The base address is normalised first; fillDefault leaves it alone and resets everything
     * else, including a new empty SL table.
     */
    public SerialTriConfigurationTable(int baseAddress) {
        setBaseAddress(baseAddress);
        fillDefault();
    }
    
    private SerialTriConfigurationTable(int baseAddress, int[] slotAddresses, int[] slotControlFlags, String[] slotTypes, int tableSize, int version, SerialSLConfigurationTable slConfigurationTable) {
        this.setBaseAddress(baseAddress);
        this.setSlotAddresses(slotAddresses);
        this.setSlotControlFlags(slotControlFlags);
        this.slotTypes = slotTypes == null ? new String[NUM_OF_MODULE_SLOTS] : slotTypes.clone();
        // Slot addresses set above are kept as given and not recomputed from the base address.
        this.setTableSize(tableSize);
        this.setVersion(version);
        this.setSerialSLConfigurationTable(slConfigurationTable);
    }
    
    @Override
    public Configuration copy() {
        // The private constructor clones the slot arrays, and the SL table is copied so the copy
        // holds its own instance.
        SerialSLConfigurationTable sl = slConfigurationTable == null ? null : slConfigurationTable.copy();
        return new SerialTriConfigurationTable(baseAddress, slotAddresses, slotControlFlags, slotTypes, tableSize, version, sl);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SerialTriConfigurationTable)) {
            return false;
        }
        SerialTriConfigurationTable rhs = (SerialTriConfigurationTable) obj;
        // The nested SL table is compared through its own equals, and two null SL tables count as
        // equal.
        if (baseAddress == rhs.baseAddress && tableSize == rhs.tableSize && version == rhs.version && Arrays.equals(slotAddresses, rhs.slotAddresses)
            && Arrays.equals(slotControlFlags, rhs.slotControlFlags) && Arrays.deepEquals(slotTypes, rhs.slotTypes)
            && Objects.deepEquals(slConfigurationTable, rhs.slConfigurationTable)) {
            return true;
        }
        return false;
    }
    
    public int getBaseAddress() {
        return baseAddress;
    }
    
    @Override
    public char[] getBytes(int id) {
        // Any id other than 10 returns this table's image, not only ID.
        switch (id) {
        case 10:
            return slConfigurationTable.getBytes(id);
        default:
            return this.getBytes();
        }
    }
    
    @Override
    public int getId() {
        return ID;
    }
    
    public SerialSLConfigurationTable getSerialSLConfigurationTable() {
        return slConfigurationTable;
    }
    
    public int[] getSlotAddresses() {
        return slotAddresses.clone();
    }
    
    public int[] getSlotControlFlags() {
        return slotControlFlags.clone();
    }
    
    public String[] getSlotTypes() {
        return slotTypes.clone();
    }
    
    public int getTableSize() {
        return tableSize;
    }
    
    public int getVersion() {
        return version;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(version, tableSize, baseAddress, Arrays.hashCode(slotAddresses), Arrays.hashCode(slotControlFlags), Arrays.hashCode(slotTypes), slConfigurationTable);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void set(Map<String, Object> values) {
        // The same map is passed to the nested SL table first. A missing version or tablesize
        // falls back to 0 or 80, while a missing baseaddress keeps the current value.
        this.slConfigurationTable.set(values);
        this.version = (Integer) values.getOrDefault("version", 0);
        this.tableSize = (Integer) values.getOrDefault("tablesize", 80);
        Optional.ofNullable(values.get("baseaddress")).ifPresent(v -> this.setBaseAddress((Integer) v));
        // Without a multiserial list the slots stay unchanged; with one, the list needs at least
        // three map entries or list.get throws.
        List<Object> list = (List<Object>) values.get("multiserial");
        if (list == null) return;
        for (int i = 0; i < NUM_OF_MODULE_SLOTS; i++) {
            // Missing slot keys give address 0, control 0 and an empty type, and values of the
            // wrong type fail the casts.
            Map<String, Object> m = (Map<String, Object>) list.get(i);
            this.slotAddresses[i] = (Integer) m.getOrDefault("address", 0);
            this.slotControlFlags[i] = (Integer) m.getOrDefault("control", 0);
            this.slotTypes[i] = (String) m.getOrDefault("type", "");
        }
    }
    
    /**
     * Integer division does the test: 200 / 176 = 1 gives 176, while 100 / 176 = 0 and 400 / 176 =
     * 2 both give 128.
     */
    public void setBaseAddress(int baseAddress) {
        // Addresses from 176 to 351 map to 176, everything else to 128
        this.baseAddress = baseAddress / 176 == 1 ? 176 : 128;
    }
    
    @Override
    public void setBytes(char[] bytes, int id) {
        switch (id) {
        case 10:
            slConfigurationTable.setBytes(bytes, id);
            break;
        default:
            this.setBytes(bytes);
        }
    }
    
    public void setSerialSLConfigurationTable(SerialSLConfigurationTable table) {
        this.slConfigurationTable = table;
    }
    
    public void setSlotAddresses(int[] slotAddresses) {
        this.slotAddresses = slotAddresses == null ? new int[NUM_OF_MODULE_SLOTS] : slotAddresses.clone();
    }
    
    public void setSlotControlFlags(int[] slotControlFlags) {
        this.slotControlFlags = slotControlFlags == null ? new int[NUM_OF_MODULE_SLOTS] : slotControlFlags.clone();
    }
    
    public void setSlotTypes(String[] slotTypes) {
        this.slotTypes = slotTypes == null ? new String[NUM_OF_MODULE_SLOTS] : slotTypes.clone();
        // Addresses are recomputed from the current base address, so when both change,
        // setBaseAddress must be called first.
        updateModuleAddressesToSlots();
    }
    
    public void setTableSize(int tableSize) {
        this.tableSize = tableSize;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
    
    @Override
    public JsonNode toJsonNode() {
        // The keys match those that set reads, with the slots under multiserial.
        ObjectNode node = MAPPER.createObjectNode();
        node.put("version", version);
        node.put("tablesize", tableSize);
        node.put("baseaddress", baseAddress);
        ArrayNode arrayNode = node.putArray("multiserial");
        for (int i = 0; i < NUM_OF_MODULE_SLOTS; i++) {
            ObjectNode n = MAPPER.createObjectNode();
            n.put("address", slotAddresses[i]);
            n.put("control", slotControlFlags[i]);
            n.put("type", slotTypes[i]);
            arrayNode.add(n);
        }
        return node;
    }
    
    @Override
    public JsonNode toJsonNodeV2() {
        ObjectNode node = MAPPER.createObjectNode();
        ArrayNode arrayNode = node.putArray("slot");
        for (int i = 0; i < NUM_OF_MODULE_SLOTS; i++) {
            ObjectNode n = MAPPER.createObjectNode();
            n.put("address", slotAddresses[i]);
            n.put("control", slotControlFlags[i]);
            n.put("type", slotTypes[i]);
            arrayNode.add(n);
        }
        return node;
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("---- Table ").append(ID).append("----").append("\n");
        b.append("Version: ").append(getVersion()).append("\n");
        b.append("Table Size: ").append(getTableSize()).append("\n");
        for (int i = 0; i < NUM_OF_MODULE_SLOTS; i++) {
            b.append("Base Address ").append(i + 1).append(": ").append(getSlotAddresses()[i]).append("\n");
            b.append("Control Flags ").append(i + 1).append(": ").append(getSlotControlFlags()[i]).append("\n");
            b.append("Slot Type ").append(i + 1).append(": ").append(getSlotTypes()[i]).append("\n");
        }
        if (slConfigurationTable != null) {
            b.append(slConfigurationTable.toString());
        }
        return b.toString();
    }
    
    /**
     * Called by the public constructor and by setBytes on a bad CRC; it also replaces the nested
     * SL table, so a corrupt image for this table discards the SL settings too.
     */
    private void fillDefault() {
        this.version = 0;
        this.tableSize = 80;
        this.slotAddresses = new int[NUM_OF_MODULE_SLOTS];
        Arrays.fill(slotAddresses, 0);
        this.slotControlFlags = new int[NUM_OF_MODULE_SLOTS];
        Arrays.fill(slotControlFlags, 0);
        this.slotTypes = new String[NUM_OF_MODULE_SLOTS];
        Arrays.fill(slotTypes, "");
        slConfigurationTable = new SerialSLConfigurationTable();
    }
    
    private char[] getBytes() {
        // Two shorts plus three 24-byte slots use 76 bytes, so the default size of 80 leaves 4
        // zero bytes at the end, and a tableSize below 76 overflows the buffer.
        ByteBuffer buffer = ByteBuffer.allocate(getTableSize());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) version);
        buffer.putShort((short) tableSize);
        for (int i = 0; i < NUM_OF_MODULE_SLOTS; i++) {
            buffer.put((byte) slotAddresses[i]);
            buffer.put((byte) slotControlFlags[i]);
            // Type strings are cut or zero-padded to exactly 22 UTF-8 bytes, so a multi-byte
            // character can be split at the cut.
            buffer.put(Arrays.copyOf(slotTypes[i].getBytes(StandardCharsets.UTF_8), 22));
        }
        // Rewinding lets decode read the whole buffer from byte 0, and ISO-8859-1 maps each byte
        // to one char from 0 to 255, so the chars mirror the bytes.
        buffer.rewind();
        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(buffer).array());
    }
    
    private void setBytes(char[] bytes) {
        if (!CRC16CCITT.hasValidCRC(bytes)) {
            fillDefault();
            return;
        }
        ByteBuffer buffer = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(bytes));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The shorts are read signed, so a stored value above 32767 comes back negative, while
        // slot bytes are masked to 0 to 255.
        version = buffer.getShort();
        tableSize = buffer.getShort();
        for (int i = 0; i < NUM_OF_MODULE_SLOTS; i++) {
            this.slotAddresses[i] = buffer.get() & 0xFF;
            this.slotControlFlags[i] = buffer.get() & 0xFF;
            byte[] slotTypeByteArr = new byte[22];
            buffer.get(slotTypeByteArr, 0, 22);
            // trim removes the zero padding, so a three-byte type followed by 19 zeros reads back
            // as its three chars.
            this.slotTypes[i] = new String(slotTypeByteArr, StandardCharsets.UTF_8).trim();
        }
    }
    
    public void toggleFlagOnSlot(int slot, int bitmask) {
        // XOR flips the masked bits: flags 1 toggled with UART_INVERTED_FLAG become 3, and a
        // second toggle gives 1 again. The slot must be 0 to 2.
        slotControlFlags[slot] ^= bitmask;
    }
    
    /**
     * Update the module address of all slots to follow the current module addressing rule. It does not change the base address.
     */
    private void updateModuleAddressesToSlots() {
        for (int i = 0; i < NUM_OF_MODULE_SLOTS; i++) {
            if ("".equals(slotTypes[i])) {
                slotAddresses[i] = 0;
            } else {
                // Slots sit 12 apart: base 176 gives 176, 188 and 200, and base 128 gives 128, 140
                // and 152.
                slotAddresses[i] = baseAddress + 12 * i;
            }
        }
    }
}
