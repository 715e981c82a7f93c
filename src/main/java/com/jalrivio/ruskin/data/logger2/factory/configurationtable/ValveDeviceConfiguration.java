/*
 * Holds a valve device's configuration as two binary tables on top of the base device
 * configuration. Table 18 maps byte command codes to text strings, and table 20 holds four integer
 * parameters. Each table is parsed from, and written to, a little-endian byte layout carried in
 * char arrays, one char per byte via ISO-8859-1, with a checksum appended on output and checked on
 * input. getBytes and setBytes dispatch on the table ID and pass other IDs to the base class. set
 * applies map data keyed by the ID as a string, and the JSON methods emit each table under that
 * same key.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.factory.product.component.Device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * A class that represents a valve device configuration object
 */
public class ValveDeviceConfiguration extends DeviceConfiguration {
    
    public static String getDeviceName(byte value) {
        return Device.get(value).getName();
    }

    /**
     * Table layout, little-endian: a short version, a short total size, one code/index byte pair
     * per command, two 0xFF bytes as delimiter, then the null-terminated strings, with each
     * distinct string written once. Each index is the byte offset of its string from the start of
     * the table.
     */
    static class TranslatorTable {
        public static final int ID = 18;
        private short version = 0;
        /**
         * Table length in bytes, without the checksum; 6 counts the four header bytes and the
         * two-byte delimiter of an empty table.
         */
        private short size = 6;
        private List<TranslatorCommand> commands = new ArrayList<>();

        public TranslatorTable() {

        }

        public TranslatorTable(char[] data) {
            parseBytes(data);
        }

        /**
         * Correct only after updateCommandOffsets has set the duplicate flags, since a duplicate
         * adds 2 bytes instead of 3 plus its length.
         */
        private void calculateBinaryTableByteSize() {
            size = 6;

            for (TranslatorCommand c : commands) {
                size += c.calculateSizeInBytes();
            }
        }

        public boolean addCommand(byte code, String command) {
            // The list position is only a placeholder index; toBytes and update overwrite it with
            // the real string offset.
            return this.commands.add(new TranslatorCommand(code, (byte) this.commands.size(), command));
        }

        public boolean addCommand(TranslatorCommand command) {
            return this.commands.add(command);
        }

        public List<TranslatorCommand> getCommands() {
            return commands;
        }

        /**
         * Removal uses TranslatorCommand.equals, which includes the string index, so a command
         * with the same code and text but a different index is not found.
         */
        public boolean removeCommand(TranslatorCommand command) {
            return commands.remove(command);
        }

        private void parseBytes(char[] data) {
            // ISO-8859-1 turns each char 0..255 into exactly one byte, so buffer positions match
            // table offsets.
            ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(data));

            b.order(ByteOrder.LITTLE_ENDIAN);
            version = b.getShort();
            // The size read here bounds both loops below, so bytes past it are ignored.
            size = b.getShort();

            while (b.position() < size) {
                byte code = b.get();

                // A code of 0xFF reads as -1 and marks the delimiter, whose second byte is
                // consumed too, so a command whose code is 0xFF ends the list here.
                if (code == -1) {
                    b.get();
                    break;
                }
                TranslatorCommand c = new TranslatorCommand(code);
                c.setStringIndex(b.get());
                commands.add(c);
            }

            // Get commands
            for (TranslatorCommand c : commands) {
                StringBuilder s = new StringBuilder();
                // The index is read unsigned, so offsets up to 255 are reachable; commands sharing
                // an index each get the same string.
                b.position(Byte.toUnsignedInt(c.index));

                while (b.position() < size) {
                    byte value = b.get();
                    // A string ends at a zero byte or at the table size, whichever comes first.
                    if (value == (byte) 0) {
                        break;
                    }
                    // Masking maps the signed byte back to 0..255 so the char matches its
                    // ISO-8859-1 value.
                    s.append((char) (value & 0xFF));
                }
                c.setCommand(s.toString());
            }
        }

        /**
         * The buffer is sized from the size field, which is recomputed from the current commands
         * first, so commands added or removed directly are counted too.
         */
        public char[] toBytes() {
            // Recomputes string offsets and duplicate flags before the size and the pairs are
            // written, so each index points at the string written below.
            updateCommandOffsets();
            calculateBinaryTableByteSize();
            // For commands "ON", "OFF", "ON": header 4 + pairs 6 + delimiter 2 = 12, then "ON\0" 3
            // and "OFF\0" 4 give 19 bytes, and the third command shares index 12.
            ByteBuffer b = ByteBuffer.allocate(size);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putShort(this.version);
            b.putShort(this.size);

            for (TranslatorCommand c : commands) {
                b.put(c.getCode());
                b.put(c.getStringIndex());
            }

            // index array delimiter
            b.putShort((short) 0xFFFF);

            // String fields though only ones that are not duplicates
            for (TranslatorCommand c : commands) {
                // A duplicate needs no string bytes because its index already points at the first
                // copy.
                if (c.isDuplicate()) {
                    continue;
                }

                b.put(c.getCommandBytes());
                b.put((byte) 0);
            }

            // Rewinds so decode reads from the start; the buffer is full here because size was
            // computed for exactly these writes.
            b.rewind();

            // Returns the table chars with the checksum from CRC16CCITT.addCRC appended.
            return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
        }

        public void update(Map<String, Object> map) {
            this.commands.clear();

            // Version defaults to 1 when absent; the cast needs an Integer, and any other value
            // type throws ClassCastException.
            int value = (int) map.getOrDefault("version", 1);
            this.version = (short) value;

            // Each entry supplies "code" and "command"; any "index" key is ignored because offsets
            // are recomputed below.
            List<Map<String, Object>> commandCodes = (List<Map<String, Object>>) map.get("commands");

            for (Map<String, Object> m : commandCodes) {
                // The code is narrowed to a byte, so 255 becomes -1.
                TranslatorCommand c = new TranslatorCommand((byte) (int) m.getOrDefault("code", 0));
                c.setCommand((String) m.getOrDefault("command", ""));
                commands.add(c);
            }

            updateCommandOffsets();
            calculateBinaryTableByteSize();
        }

        private void updateCommandOffsets() {
            // Strings start after the header, the pairs and the delimiter: with 3 commands, 4 + 6
            // + 2 = 12.
            byte offset = 4; // 4 byte default offset (byte offset from config version to command array)
            offset += commands.size() * 2; // 2 bytes for each command (code and index)
            offset += 2; // delimeter size

            Map<String, Integer> map = createOffsetMap(offset);

            for (TranslatorCommand c : commands) {
                // Duplicates receive the offset of the first occurrence of their text; byteValue
                // keeps the low eight bits, which the parser reads back unsigned.
                c.setStringIndex(map.get(c.getCommand()).byteValue());
            }
        }

        private void clearCommands() {
            this.commands.clear();
        }

        /**
         * Assigns offsets in list order to the first occurrence of each distinct string and flags
         * later repeats as duplicates; each string takes its encoded length plus one null byte.
         * Example from 12: "ON" gets 12, "OFF" gets 15, and a second "ON" is marked duplicate.
         */
        private Map<String, Integer> createOffsetMap(int initialOffset) {

            Map<String, Integer> map = new HashMap<>();
            int offset = initialOffset;

            for (TranslatorCommand c : commands) {
                if (map.containsKey(c.getCommand())) {
                    c.setIsDuplicate(true);
                    continue;
                }

                // The flag is cleared each run, so an entry that was a duplicate becomes a first
                // occurrence again once the earlier copy is gone.
                c.setIsDuplicate(false);
                map.put(c.getCommand(), offset);
                offset += c.getCommandBytes().length + 1; // 1 byte for null termination
            }

            return map;
        }

        private String convertByteToString(byte value) {
            // Read unsigned, so a code of 0xFF prints as 255, not -1.
            return Integer.toString(Byte.toUnsignedInt(value));
        }

        @Override
        public String toString() {
            final StringBuilder s = new StringBuilder();

            s.append("---- Table ").append(ID).append("----").append("\n");
            s.append("Version:  ").append(version).append("\n");
            s.append("Size:     ").append(size).append("\n");

            for (TranslatorCommand command : commands) {
                s.append(convertByteToString(command.getCode())).append(": ");
                s.append(command.getCommand()).append("\n");
            }

            return s.toString();
        }

        public JsonNode toJsonNode() {
            // Includes the table ID; toJsonNodeV2 emits the same fields without it.
            ObjectNode node = MAPPER.createObjectNode();
            node.put("id", ID);
            node.put("version", (int) version);
            node.put("size", (int) size);
            node.set("commands", commandsToJsonNode());
            return node;
        }

        public JsonNode toJsonNodeV2() {
            ObjectNode node = MAPPER.createObjectNode();
            
            node.put("version", (int) version);
            node.put("size", (int) size);
            node.set("commands", commandsToJsonNode());
            
            return node;
        }

        private JsonNode commandsToJsonNode() {
            ArrayNode array = MAPPER.createArrayNode();

            for(TranslatorCommand command : commands) {
                array.add(command.toJsonNode());
            }

            return array;
        }

        @Override
        public boolean equals(final Object o) {
            // The getClass comparison means a subclass instance never compares equal.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            // Command equality includes the string index, so a table built with addCommand matches
            // a parsed one only after its offsets are recomputed, for example by toBytes.
            final TranslatorTable other = (TranslatorTable) o;
            // Equality compares version and commands.
            return version == other.version && Objects.equals(commands, other.commands);
        }

        @Override
        public int hashCode() {
            return Objects.hash(version, commands);
        }
    }

    /**
     * One translator entry: a byte code, the string's offset within the table, the text, and a
     * flag that TranslatorTable sets when the text repeats an earlier entry.
     */
    public static class TranslatorCommand {
        private byte code = 0;
        private byte index = 0;
        private String command = "";
        private boolean isDuplicate = false;

        public TranslatorCommand(byte code) {
            this.code = code;
        }

        public TranslatorCommand(byte code, byte index, String command) {
            this.code = code;
            this.index = index;
            this.command = command;
        }

        public byte getCode() {
            return code;
        }

        public void setStringIndex(byte index) {
            this.index = index;
        }

        public byte getStringIndex() {
            return index;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public byte[] getCommandBytes() {
            // Characters outside ISO-8859-1 encode as a replacement byte, so each char yields one
            // byte and the length equals command.length().
            return command.getBytes(StandardCharsets.ISO_8859_1);
        }

        public String getCommand() {
            return command;
        }

        public boolean isDuplicate() {
            return isDuplicate;
        }

        public void setIsDuplicate(boolean isDuplicate) {
            this.isDuplicate = isDuplicate;
        }

        public int calculateSizeInBytes() {
            if (isDuplicate) {
                return 2; // One byte for the command code and one byte for the command index pointer
            }

            // 2 bytes for the code/index pair, the string bytes, and 1 null terminator; "OFF"
            // takes 6.
            return 3 + command.length();
        }

        public JsonNode toJsonNode() {
            ObjectNode node = MAPPER.createObjectNode();

            // Code and index are emitted unsigned, 0..255.
            node.put("code", Byte.toUnsignedInt(code));
            node.put("index", Byte.toUnsignedInt(index));
            node.put("command", command);

            return node;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final TranslatorCommand other = (TranslatorCommand) o;
            // Equality compares code, index and command.
            return code == other.code && index == other.index && Objects.equals(command, other.command);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, index, command);
        }
    }

    /**
     * Fixed layout, little-endian: a short version, a short size, then flags, minimum voltage
     * threshold, minimum episode step and minimum sampling period as four 32-bit ints.
     */
    static class ParametersTable {
        public static final int ID = 20;
        private short version = 0;
        /**
         * A new table starts with flags 6, while update uses 0 when the key is missing.
         */
        private int flags = 6;
        private int minimumVoltageThreshold = 0;
        private int minimumEpisodeStepSizeInMillis = 1000;
        private int minimumSamplingPeriod = 1000;

        public ParametersTable(char[] data) {
            parseBytes(data);
        }

        public ParametersTable() {
        }

        private short calculateBinaryTableByteSize() {
            // 2 + 2 + 4 × 4 = 20 bytes, without the checksum.
            return 20;
        }

        public int getFlags() {
            return flags;
        }

        public int getMinimumVoltageThreshold() {
            return minimumVoltageThreshold;
        }

        public int getMinimumEpisodeStepSizeInMillis() {
            return minimumEpisodeStepSizeInMillis;
        }

        public int getMinimumSamplingPeriod() {
            return minimumSamplingPeriod;
        }

        public void setFlags(int flags) {
            this.flags = flags;
        }

        public void setMinimumVoltageThreshold(int minimumVoltage) {
            this.minimumVoltageThreshold = minimumVoltage;
        }

        public void setMinimumEpisodeStepSizeInMillis(int minimumStepSize) {
            this.minimumEpisodeStepSizeInMillis = minimumStepSize;
        }

        public void setMinimumSamplingPeriod(int minSamplingPeriod) {
            this.minimumSamplingPeriod = minSamplingPeriod;
        }

        private void parseBytes(char[] data) {
            ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(data));

            b.order(ByteOrder.LITTLE_ENDIAN);
            version = b.getShort();
            // The stored size is read past and not kept, since the layout is fixed.
            b.getShort();
            flags = b.getInt();
            minimumVoltageThreshold = b.getInt();
            minimumEpisodeStepSizeInMillis = b.getInt();
            minimumSamplingPeriod = b.getInt();
        }

        public char[] toBytes() {
            ByteBuffer b = ByteBuffer.allocate(calculateBinaryTableByteSize());

            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putShort(this.version);
            b.putShort(calculateBinaryTableByteSize());
            b.putInt(flags);
            b.putInt(minimumVoltageThreshold);
            b.putInt(minimumEpisodeStepSizeInMillis);
            b.putInt(minimumSamplingPeriod);

            b.rewind();

            // The checksum is appended as in TranslatorTable.
            return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
        }

        @Override
        public String toString() {
            final StringBuilder s = new StringBuilder();

            s.append("---- Table "). append(ID).append("----").append("\n");
            s.append("Version:           ").append(version).append("\n");
            s.append("Flags:           ").append(flags).append("\n");
            s.append("Min pwr threshold (mV):  ").append(minimumVoltageThreshold).append("\n");
            s.append("Min duration resolution (ms): ").append(minimumEpisodeStepSizeInMillis).append("\n");
            s.append("Min sampling period (ms): ").append(minimumSamplingPeriod).append("\n");

            return s.toString();
        }

        public void update(Map<String, Object> map) {
            // Missing keys reset the fields to 0, 0, 1000 and 1000, so a partial map overwrites
            // the omitted ones, and version is left unchanged. Values must be Integer for the
            // casts.
            this.flags = (int) map.getOrDefault("flags", 0);
            this.minimumVoltageThreshold = (int) map.getOrDefault("minpowerthreshold", 0);
            this.minimumEpisodeStepSizeInMillis = (int) map.getOrDefault("mindurationresolution", 1000);
            this.minimumSamplingPeriod = (int) map.getOrDefault("minsamplingperiod", 1000);
        }

        /**
         * Uses the same lowercase keys that update reads, plus id and version; toJsonNodeV2 uses
         * camelCase names that update does not read.
         */
        public JsonNode toJsonNode() {
            ObjectNode node = MAPPER.createObjectNode();
            node.put("id", ID);
            node.put("version", version);
            node.put("flags", flags);
            node.put("minpowerthreshold", minimumVoltageThreshold);
            node.put("mindurationresolution", minimumEpisodeStepSizeInMillis);
            node.put("minsamplingperiod", minimumSamplingPeriod);
            return node;
        }

        public JsonNode toJsonNodeV2() {
            ObjectNode node = MAPPER.createObjectNode();

            node.put("version", version);
            node.put("flags", flags);
            node.put("minPowerThreshold", minimumVoltageThreshold);
            node.put("minDurationResolution", minimumEpisodeStepSizeInMillis);
            node.put("minSamplingPeriod", minimumSamplingPeriod);

            return node;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final ParametersTable other = (ParametersTable) o;
            return version == other.version && flags == other.flags
                    && minimumVoltageThreshold == other.minimumVoltageThreshold
                    && minimumEpisodeStepSizeInMillis == other.minimumEpisodeStepSizeInMillis
                    && minimumSamplingPeriod == other.minimumSamplingPeriod;
        }

        @Override
        public int hashCode() {
            return Objects.hash(version, flags, minimumVoltageThreshold, minimumEpisodeStepSizeInMillis, minimumSamplingPeriod);
        }
    }

    private static final Logger LOG = Logger.getLogger(ValveDeviceConfiguration.class);

    /**
     * setBytes replaces both tables as whole objects when valid data arrives, so references to an
     * old table or its command list keep the old values.
     */
    private TranslatorTable translator;
    private ParametersTable parametersTable;

    /**
     * Constructor
     */
    public ValveDeviceConfiguration() {
        this.translator = new TranslatorTable();
        this.parametersTable = new ParametersTable();
    }

    /**
     * Copy constructor
     */
    public ValveDeviceConfiguration(ValveDeviceConfiguration config) {
        // Tables are copied by serializing the source and parsing the result, so the copy shares
        // no table objects; the source's toBytes also recomputes its own offsets on the way.
        super(config);
        this.setBytes(config.getBytes(TranslatorTable.ID), TranslatorTable.ID);
        this.setBytes(config.getBytes(ParametersTable.ID), ParametersTable.ID);
    }

    public void clearTranslatorCommands() {
        this.translator.clearCommands();
    }

    @Override
    public ValveDeviceConfiguration copy() {
        return new ValveDeviceConfiguration(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Check if super class can be deemed equal
        if (! super.equals(obj)) {
            return false;
        }

        // A subclass instance can still compare equal here, unlike in the nested tables.
        if (!(obj instanceof ValveDeviceConfiguration)) {
            return false;
        }

        // After the superclass check, equality compares both tables.
        final ValveDeviceConfiguration other = (ValveDeviceConfiguration) obj;
        return Objects.equals(parametersTable, other.parametersTable)
                && Objects.equals(translator, other.translator);
    }

    @Override
    public char[] getBytes(int type) {
        // IDs 18 and 20 are served here; any other ID goes to the base class.
        switch (type) {
            case TranslatorTable.ID:
                return this.translator.toBytes();
            case ParametersTable.ID:
                return this.parametersTable.toBytes();
            default:
                return super.getBytes(type);
        }
    }

    public int getFlags() {
        return this.parametersTable.getFlags();
    }

    public int getMinimumEpisodeStepSizeInMillis() {
        return this.parametersTable.getMinimumEpisodeStepSizeInMillis();
    }

    public int getMinimumSamplingPeriod() {
        return this.parametersTable.getMinimumSamplingPeriod();
    }

    public int getMinimumVoltageThreshold() {
        return this.parametersTable.getMinimumVoltageThreshold();
    }

    public List<TranslatorCommand> getTranslatorCommands() {
        // Returns the live list, so edits through it change what toBytes writes.
        return this.translator.getCommands();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), parametersTable, translator);
    }

    @Override
    public void set(Map<String, Object> map) {
        // Base fields are applied first. Then every key must parse as an integer and every value
        // must be a Map, or parseInt or the cast throws, and only keys 18 and 20 are handled here.
        super.set(map);

        for(Map.Entry<String, Object> e: map.entrySet()) {
            Map<String, Object> values = (Map<String, Object>) e.getValue();

            switch(Integer.parseInt(e.getKey())) {
                case TranslatorTable.ID:
                    this.translator.update(values);
                    break;
                case ParametersTable.ID:
                    this.parametersTable.update(values);
                    break;
            }
        }
    }

    private void setDeviceTranslatorBytes(char[] data) {
        // Data that fails the checksum check is ignored and the current table is kept.
        if (!CRC16CCITT.hasValidCRC(data)) {
            return;
        }

        // The last two chars are dropped before parsing so the table sees only its own bytes.
        this.translator = new TranslatorTable(Arrays.copyOf(data, data.length -2));
        LOG.info(this.translator.toString());
    }

    public void setFlags(int flags) {
        this.parametersTable.setFlags(flags);
    }

    public void setMinimumVoltageThreshold(int minimumVoltage) {
        this.parametersTable.setMinimumVoltageThreshold(minimumVoltage);
    }

    public void setMinimumEpisodeStepSizeInMillis(int minimumStepSize) {
        this.parametersTable.setMinimumEpisodeStepSizeInMillis(minimumStepSize);
    }

    public void setMinimumSamplingPeriod(int minSamplingPeriod) {
        this.parametersTable.setMinimumSamplingPeriod(minSamplingPeriod);
    }

    private void setSystemParameterBytes(char[] data) {
        if (!CRC16CCITT.hasValidCRC(data)) {
            return;
        }

        this.parametersTable = new ParametersTable(Arrays.copyOf(data, data.length -2));
        // Logged at debug with a leading line break, while the translator table is logged at info.
        LOG.debug("\r\n" + this.parametersTable.toString());
    }

    @Override
    public void setBytes(char[] data, int type) {
        // Mirrors getBytes: IDs 18 and 20 are parsed here, others go to the base class.
        switch(type) {
            case TranslatorTable.ID:
                setDeviceTranslatorBytes(data);
                break;
            case ParametersTable.ID:
                setSystemParameterBytes(data);
                break;
            default:
                super.setBytes(data, type);
                break;
        }
    }

    public boolean addTranslatorCommand(byte code, String command) {
        // The index given here is replaced on the next toBytes.
        return this.translator.addCommand(code, command);
    }

    public boolean addTranslatorCommand(TranslatorCommand command) {
        return this.translator.addCommand(command);
    }

    public boolean removeTranslatorCommand(TranslatorCommand command) {
        // Succeeds only for a command equal in code, index and text.
        return this.translator.removeCommand(command);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        
        // Both tables are checked for null because a failed checksum in the copy constructor
        // leaves them unset.
        if (translator != null) {
            sb.append(translator.toString()).append("\n");
        }
        
        if (parametersTable != null) {
            sb.append(parametersTable.toString()).append("\n");
        }
        
        return sb.toString();
    }

    @Override
    public JsonNode toJsonNode() {
        ObjectNode node = (ObjectNode) super.toJsonNode();
        // Tables are placed under "18" and "20", the same keys that set parses.
        node.set(String.valueOf(TranslatorTable.ID), this.translator.toJsonNode());
        node.set(String.valueOf(ParametersTable.ID), this.parametersTable.toJsonNode());
        return node;
    }

    @Override
    public JsonNode toJsonNodeV2() {
        ObjectNode node = (ObjectNode) super.toJsonNodeV2();
        node.set(String.valueOf(TranslatorTable.ID), this.translator.toJsonNodeV2());
        node.set(String.valueOf(ParametersTable.ID), this.parametersTable.toJsonNodeV2());
        return node;
    }

    /**
     * Returns only the parameters table in V2 form, without the ID or the base fields.
     */
    public JsonNode toJsonNodeSpecificConfiguration() {
        return this.parametersTable.toJsonNodeV2();
    }

    public JsonNode toJsonNodeTranslatorConfiguration() {
        // Returns only the translator table in V2 form, without the ID.
        return this.translator.toJsonNodeV2();
    }
}
