/*
 * Holds a serial device's factory settings as two tables and converts each between an in-memory
 * form, a little-endian binary form and JSON. The configuration table (id 0x11) has version, baud,
 * device code, response timeout and lists of procedures and command/response pairs; the power
 * delay table (id 0x13) has version and power-on and power-off delays. The binary form is a char
 * array with one ISO-8859-1 character per byte and a CRC from CRC16CCITT appended: getBytes
 * produces it, and setBytes checks the CRC, strips it and parses the rest into a new table. JSON
 * goes out through toJsonNode or toJsonNodeV2, keyed by the decimal table id, and comes back
 * through set, which passes each per-table map to that table's update.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.factory.product.component.Device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * The two table fields below are the whole state; wrapper methods either delegate to them or, for
 * the guarded getters and setters, fall back when a table is null.
 */
public class DeviceConfiguration implements Configuration {
    final static private Logger LOG = Logger.getLogger(DeviceConfiguration.class);

    /**
     * Set by the default constructor or replaced whenever valid bytes arrive through setBytes;
     * stays null if the copy constructor's bytes fail the CRC check. getBaud and similar guard for
     * null, while getDeviceId, getBytes and the JSON methods use it directly.
     */
    private ConfigurationTable configuration;
    private PowerDelayTable powerDelay;

    public byte getDeviceId() {
        return this.configuration.getDeviceId();
    }

    /**
     * Used by ConfigurationTable.toString to label the device code next to its number.
     */
    public static String getDeviceName(byte value) {
        return Device.get(value).getName();
    }

    /**
     * Defaults come from the table classes: baud 19200, device code 0xFE, timeout 500, empty
     * procedure and command lists, and power-on and power-off delays of 10.
     */
    public DeviceConfiguration() {
        configuration = new ConfigurationTable();
        powerDelay = new PowerDelayTable();
    }

    /**
     * Copies by serialising each source table and parsing the result back, so the fields are only
     * assigned when those bytes pass the CRC check. After parsing, the copy holds exactly six
     * procedures and four commands, with every command and response string ten characters long and
     * padded with NUL characters. Entries past those counts are lost, and longer strings are
     * truncated.
     */
    public DeviceConfiguration(DeviceConfiguration config) {

        this.setBytes(config.getBytes(ConfigurationTable.ID), ConfigurationTable.ID);
        this.setBytes(config.getBytes(PowerDelayTable.ID), PowerDelayTable.ID);
    }

    /**
     * The new command's id is its position in the list, so ids run 0, 1, 2 in order of adding; the
     * list has no cap, but only the first four entries are written by getBytes.
     */
    public void addConfigurationCommand(String command, String response) {
        configuration.addConfigurationCommand(command, response);
    }

    /**
     * Stores offset as the procedure's commandId; as with commands, ids follow list position and
     * only the first six entries are serialised.
     */
    public void addConfigurationProcedure(byte offset, short duration) {
        configuration.addConfigurationProcedure(offset, duration);
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own table objects and lists, so changes made through one are not seen
        // by the other.
        DeviceConfiguration table = (DeviceConfiguration) super.clone();
        // A null table stays null in the copy rather than being replaced by a default one.
        if (this.configuration != null) {
            table.configuration = copyOf(this.configuration);
        }
        if (this.powerDelay != null) {
            table.powerDelay = new PowerDelayTable();
            table.powerDelay.version = this.powerDelay.version;
            table.powerDelay.powerOnDelay = this.powerDelay.powerOnDelay;
            table.powerDelay.powerOffDelay = this.powerDelay.powerOffDelay;
        }
        return table;
    }

    /**
     * Copies field by field, including size and ids, so unlike the copy constructor it keeps every
     * list entry and the strings exactly as stored.
     */
    private static ConfigurationTable copyOf(ConfigurationTable t) {
        ConfigurationTable c = new ConfigurationTable();
        c.version = t.version;
        c.size = t.size;
        c.baud = t.baud;
        c.device = t.device;
        c.responseTimeout = t.responseTimeout;
        for (ConfigurationProcedure p : t.procedures) {
            c.procedures.add(new ConfigurationProcedure(p.getId(), p.getCommandId(), p.getDuration()));
        }
        for (ConfigurationCommand m : t.commands) {
            c.commands.add(new ConfigurationCommand(m.getId(), m.getCommand(), m.getResponse()));
        }
        return c;
    }


    /**
     * Wraps the checked exception from clone in an unchecked RuntimeException so callers of copy
     * need no try block.
     */
    @Override
    public DeviceConfiguration copy() {
        try {
            return (DeviceConfiguration) this.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
     * DeviceConfiguration.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        final DeviceConfiguration other = (DeviceConfiguration) obj;
        // Equality compares both tables.
        return Objects.equals(this.configuration, other.configuration)
                && Objects.equals(this.powerDelay, other.powerDelay);
    }

    /**
     * Returns the table's bytes followed by its CRC: 12 bytes plus CRC for 0x13 and 108 plus CRC
     * for 0x11, which is the form setBytes accepts back. Any other type yields an empty array.
     * Serialising the configuration table also rewrites its size field to 108.
     */
    @Override
    public char[] getBytes(int type) {
        switch (type) {
            case ConfigurationTable.ID:
                return this.configuration.toBytes();
            case PowerDelayTable.ID:
                return this.powerDelay.toBytes();
        }
        return new char[0];
    }

    /**
     * Both fields feed the hash, matching equals; because ConfigurationTable hashes its size,
     * calling getBytes on a table whose size was 0 changes this value.
     */
    @Override
    public int hashCode() {
        return Objects.hash(configuration, powerDelay);
    }


    /**
     * Keys must be decimal strings of the table ids, "17" for the configuration table and "19" for
     * power delay, as toJsonNode writes them. A non-numeric key makes Integer.parseInt throw
     * NumberFormatException, and a value that is not a Map throws ClassCastException. Any other id
     * is skipped silently.
     */
    @Override
    public void set(Map<String, Object> map) {
        //For each set of data
        for (Map.Entry<String, Object> e : map.entrySet()) {
            //Get the set of data
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>) e.getValue();
            //What table do we belong with
            switch (Integer.parseInt(e.getKey())) {
                case ConfigurationTable.ID:
                    this.configuration.update(values);
                    break;
                case PowerDelayTable.ID:
                    this.powerDelay.update(values);
                    break;
            }
        }
    }

    public void setDeviceId(byte deviceId) {
        this.configuration.setDeviceId(deviceId);
    }

    /**
     * An array that fails the CRC check is dropped with no exception or log, leaving the current
     * table in place.
     */
    private void setDeviceConfigurationBytes(char[] array) {
        if (CRC16CCITT.hasValidCRC(array) == false) {
            return;
        }
        // Strip the two trailing CRC bytes
        this.configuration = new ConfigurationTable(Arrays.copyOf(array, array.length - 2));
        LOG.debug(configuration.toString());
    }

    /**
     * Same CRC rule as the configuration table: invalid input is ignored and the previous power
     * delay table stays.
     */
    private void setDevicePowerDelayBytes(char[] array) {
        if (CRC16CCITT.hasValidCRC(array) == false) {
            return;
        }
        // Strip the two trailing CRC bytes
        this.powerDelay = new PowerDelayTable(Arrays.copyOf(array, array.length - 2));
        LOG.debug(powerDelay.toString());
    }

    /**
     * Unknown types are ignored, mirroring getBytes, which returns an empty array for them.
     */
    @Override
    public void setBytes(char[] bytes, int type) {
        switch (type) {
            case ConfigurationTable.ID:
                setDeviceConfigurationBytes(bytes);
                break;
            case PowerDelayTable.ID:
                setDevicePowerDelayBytes(bytes);
                break;
        }
    }

    /**
     * Returns the table's own list, so adding or removing through it changes what getBytes and
     * toJsonNode produce.
     */
    public List<ConfigurationProcedure> getProcedures() {
        return configuration.getProcedures();
    }

    public List<ConfigurationCommand> getCommands() {
        return configuration.getCommands();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.configuration != null) {
            sb.append(this.configuration.toString()).append("\n");
        }
        if (this.powerDelay != null) {
            sb.append(this.powerDelay.toString()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Only false when the power delay field is null, which the default constructor does not
     * produce.
     */
    public boolean hasPowerDelaySettings() {
        if (this.powerDelay != null) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when there is no power delay table, so the value is lost without notice.
     */
    public void setPowerOnDelay(int powerOnDelay) {
        if (hasPowerDelaySettings() == true) {
            this.powerDelay.setPowerOnDelay(powerOnDelay);
        }

    }

    public void setPowerOffDelay(int powerOffDelay) {
        if (hasPowerDelaySettings() == true) {
            this.powerDelay.setPowerOffDelay(powerOffDelay);
        }
    }

    public boolean hasConfigurationSettings() {
        if (this.configuration != null) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to 0, not to the table's default of 10, when the table is missing.
     */
    public int getPowerOnDelay() {
        if (hasPowerDelaySettings() == false) {
            return 0;
        }
        return this.powerDelay.getPowerOnDelay();
    }

    public int getPowerOffDelay() {
        if (hasPowerDelaySettings() == false) {
            return 0;
        }
        return this.powerDelay.getPowerOffDelay();
    }

    public void setBaud(int baud) {
        if (hasConfigurationSettings() == true) {
            this.configuration.setBaud(baud);
        }
    }

    /**
     * The fallback of 19200 matches the default baud of a new ConfigurationTable.
     */
    public int getBaud() {
        if (hasConfigurationSettings() == false) {
            return 19200;
        }
        return this.configuration.getBaud();
    }

    public void setResponseTimeout(short responseTimeout) {
        if (hasConfigurationSettings() == true) {
            this.configuration.setResponseTimeout(responseTimeout);
        }
    }

    /**
     * Falls back to 0, while a new ConfigurationTable defaults to 500.
     */
    public short getResponseTimeout() {
        if (hasConfigurationSettings() == false) {
            return 0;
        }
        return this.configuration.getResponseTimeout();
    }

    /**
     * Uses the lowercase field names ("code", "commandstring", "powerondelay") that the tables'
     * update methods read, so a Map built from this output can be passed back to set.
     */
    @Override
    public JsonNode toJsonNode() {
        ObjectNode node = MAPPER.createObjectNode();
        node.set(String.valueOf(ConfigurationTable.ID), this.configuration.toJsonNode());
        node.set(String.valueOf(PowerDelayTable.ID), this.powerDelay.toJsonNode());
        return node;
    }

    /**
     * The V2 field names ("deviceId", "commandString", "powerOnDelay") are not the ones update
     * reads, so set does not understand this output.
     */
    @Override
    public JsonNode toJsonNodeV2() {
        ObjectNode node = MAPPER.createObjectNode();
        node.set(String.valueOf(ConfigurationTable.ID), this.configuration.toJsonNodeV2());
        node.set(String.valueOf(PowerDelayTable.ID), this.powerDelay.toJsonNodeV2());
        return node;
    }

    /**
     * Returns only the power delay table in V2 form.
     */
    public JsonNode toJsonNodeUserConfiguration() {
        return this.powerDelay.toJsonNodeV2();
    }

    /**
     * Returns only the configuration table in V2 form.
     */
    public JsonNode toJsonNodeControllerConfiguration() {
        return this.configuration.toJsonNodeV2();
    }


    /**
     * Binary layout, little-endian: version (short) at offset 0, table size (short) at 2, power-on
     * delay (int) at 4 and power-off delay (int) at 8, for 12 bytes before the CRC.
     */
    static class PowerDelayTable {
        public final static int ID = 0x13;
        private short version;
        private int powerOnDelay;
        private int powerOffDelay;

        public void setPowerOnDelay(int powerOnDelay) {
            this.powerOnDelay = powerOnDelay;
        }

        public void setPowerOffDelay(int powerOffDelay) {
            this.powerOffDelay = powerOffDelay;
        }

        /**
         * 2 + 2 + 4 + 4 = 12 bytes, the value written into the size slot.
         */
        private short calculateBinaryTableByteSize() {
            final short powerOnDelaySize = 4;
            final short powerOffDelaySize = 4;

            return (short) (Short.BYTES + Short.BYTES + powerOnDelaySize + powerOffDelaySize);
        }

        public int getPowerOnDelay() {
            return powerOnDelay;
        }

        public int getPowerOffDelay() {
            return powerOffDelay;
        }

        public PowerDelayTable() {
            this.version = 0;
            this.powerOnDelay = 10;
            this.powerOffDelay = 10;
        }

        /**
         * Expects the CRC to have been stripped already, as setDevicePowerDelayBytes does.
         */
        public PowerDelayTable(char[] array) {
            parseBytes(array);
        }

        /**
         * The size short is read only to advance past it and is not stored. An array shorter than
         * 12 characters makes the ByteBuffer reads throw BufferUnderflowException.
         */
        private void parseBytes(char[] array) {
            final ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(array));
            b.order(ByteOrder.LITTLE_ENDIAN);

            version = b.getShort();
            b.getShort();

            powerOnDelay = b.getInt();
            powerOffDelay = b.getInt();
        }

        //Create the correct byte array from the settings.
        public char[] toBytes() {
            // For the default table the 12 bytes are 00 00, 0C 00, 0A 00 00 00, 0A 00 00 00,
            // followed by the CRC.
            final int finalSize = calculateBinaryTableByteSize();
            final ByteBuffer b = ByteBuffer.allocate(finalSize);
            b.order(ByteOrder.LITTLE_ENDIAN);

            b.putShort(version);
            b.putShort(calculateBinaryTableByteSize());
            b.putInt(powerOnDelay);
            b.putInt(powerOffDelay);

            // After the puts the position sits at the end; without rewinding, decode would see no
            // remaining bytes and return an empty array.
            b.rewind();
            return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("---- Table ").append(ID).append("----").append("\n");
            sb.append("Version:           ").append(version).append("\n");
            sb.append("PowerOnDelay(ms):  ").append(powerOnDelay).append("\n");
            sb.append("PowerOffDelay(ms): ").append(powerOffDelay).append("\n");
            return sb.toString();
        }

        //Update from parsed JSON values.
        public void update(Map<String, Object> map) {
            // Missing keys reset fields to their defaults rather than keeping current values.
            // Values must be Integer, since the casts unbox Object to int and throw
            // ClassCastException for a Long or String.
            this.version = (short) ((int) map.getOrDefault("version", 0));
            this.powerOffDelay = (int) map.getOrDefault("poweroffdelay", 10);
            this.powerOnDelay = (int) map.getOrDefault("powerondelay", 10);
        }

        /**
         * Adds the table id under "id"; update ignores that key.
         */
        public JsonNode toJsonNode() {
            ObjectNode node = DeviceConfiguration.MAPPER.createObjectNode();
            node.put("id", ID);
            node.put("version", (int) version);
            node.put("powerondelay", powerOnDelay);
            node.put("poweroffdelay", powerOffDelay);
            return node;
        }

        public JsonNode toJsonNodeV2() {
            ObjectNode node = DeviceConfiguration.MAPPER.createObjectNode();
            node.put("version", (int) version);
            node.put("powerOnDelay", powerOnDelay);
            node.put("powerOffDelay", powerOffDelay);
            return node;
        }

        /**
         * All three fields are compared; the serialised size short has no field here.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            final PowerDelayTable other = (PowerDelayTable) obj;
            return version == other.version && powerOnDelay == other.powerOnDelay
                    && powerOffDelay == other.powerOffDelay;
        }

        @Override
        public int hashCode() {
            return Objects.hash(version, powerOffDelay, powerOnDelay);
        }
    }


    /**
     * One command string sent to the device and the response expected back, each serialised as
     * exactly COMMAND_BYTE_SIZE bytes.
     */
    static public class ConfigurationCommand {
        private int id = 0;
        private String command = "";
        private String response = "";

        public ConfigurationCommand(int id) {
            this.id = id;
        }

        /**
         * Stores both strings as given, without the null-to-empty mapping that the setters apply.
         */
        public ConfigurationCommand(int id, String command, String response) {
            this.id = id;
            this.command = command;
            this.response = response;
        }

        public int getId() {
            return id;
        }

        /**
         * Null becomes an empty string, which serialises as ten zero bytes.
         */
        public void setCommand(String command) {
            this.command = (command == null) ? "" : command;
        }

        /**
         * Characters outside ISO-8859-1 are replaced by '?' during encoding.
         */
        public byte[] getCommandBytes() {
            return this.command.getBytes(StandardCharsets.ISO_8859_1);
        }

        /**
         * Arrays.copyOf pads with zero bytes or truncates to 10: "AT\r" gives 3 bytes plus 7
         * zeros, and a 12-character string loses its last two.
         */
        public byte[] getPaddedCommandBytes() {
            return Arrays.copyOf(getCommandBytes(), ConfigurationTable.COMMAND_BYTE_SIZE);
        }

        public String getCommand() {
            return command;
        }

        /**
         * Escapes CR and LF first, then trims, so the NUL padding left by parsing is removed. A
         * parsed "AT\r" followed by seven NULs prints as AT\r with a literal backslash, and that
         * escaped tail survives trimming.
         */
        public String getPrintableCommand() {
            return this.command.replace("\n", "\\n").replace("\r", "\\r").trim();
        }

        public void setResponse(String response) {
            this.response = (response == null) ? "" : response;
        }

        public byte[] getResponseBytes() {
            return this.response.getBytes(StandardCharsets.ISO_8859_1);
        }

        public byte[] getPaddedResponseBytes() {
            return Arrays.copyOf(getResponseBytes(), ConfigurationTable.COMMAND_BYTE_SIZE);
        }

        public String getResponse() {
            return response;
        }

        public String getPrintableResponse() {
            return this.response.replace("\n", "\\n").replace("\r", "\\r").trim();
        }

        /**
         * Command plus response, 10 bytes each, giving 20.
         */
        public int calculateSizeInBytes() {
            return ConfigurationTable.COMMAND_BYTE_SIZE * 2;
        }

        /**
         * Reverses the escapes of getPrintableCommand, but whitespace or NULs removed by trim are
         * not restored, and a null argument is not mapped to "".
         */
        public void setPrintableCommand(String command) {
            this.command = command.replace("\\n", "\n").replace("\\r", "\r");
        }

        public void setPrintableResponse(String response) {
            this.response = response.replace("\\n", "\n").replace("\\r", "\r");
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("C: ").append(getPrintableCommand());
            sb.append(" ---- ");
            sb.append("R: ").append(getPrintableResponse());
            sb.append("\n");
            return sb.toString();
        }

        /**
         * Writes the printable forms, so padding is trimmed and CR/LF appear as backslash escapes.
         */
        public JsonNode toJsonNode() {
            ObjectNode node = DeviceConfiguration.MAPPER.createObjectNode();
            node.put("command", getPrintableCommand());
            node.put("response", getPrintableResponse());
            return node;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            final ConfigurationCommand other = (ConfigurationCommand) obj;
            return id == other.id && Objects.equals(command, other.command)
                    && Objects.equals(response, other.response);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, command, response);
        }
    }

    /**
     * One procedure slot: a command id byte, labelled offset in JSON and toString, and a duration
     * short.
     */
    static public class ConfigurationProcedure {
        private int id = 0;
        private byte commandId;
        private short duration = 0;

        public ConfigurationProcedure(int id) {
            this.id = id;
        }

        public ConfigurationProcedure(int id, byte commandId, short duration) {
            this.id = id;
            this.commandId = commandId;
            this.duration = duration;
        }

        /**
         * Sets commandId; the method and JSON use the name offset for the same value.
         */
        public void setOffset(byte commandId) {
            this.commandId = commandId;
        }

        public byte getCommandId() {
            return commandId;
        }

        public short getDuration() {
            return duration;
        }

        public void setDuration(short duration) {
            this.duration = duration;
        }

        /**
         * One byte for commandId plus two for duration.
         */
        public int calculateSizeInBytes() {
            return 3;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Offset: ").append(getCommandId());
            sb.append(" ---- ");
            sb.append("Duration: ").append(getDuration());
            sb.append("\n");
            return sb.toString();
        }

        /**
         * Both values are written unsigned, so a stored commandId of -56 shows as 200 and a
         * duration of -25536 shows as 40000.
         */
        public JsonNode toJsonNode() {
            ObjectNode node = DeviceConfiguration.MAPPER.createObjectNode();
            node.put("offset", Byte.toUnsignedInt(getCommandId()));
            node.put("duration", Short.toUnsignedInt(getDuration()));
            return node;
        }

        /**
         * id takes part, so two procedures with the same values in different list positions are
         * unequal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            final ConfigurationProcedure other = (ConfigurationProcedure) obj;
            return id == other.id && commandId == other.commandId && duration == other.duration;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, commandId, duration);
        }
    }

    /**
     * Binary layout, little-endian: version (short) at 0, baud (int) at 2, size (byte) at 6,
     * device (byte) at 7, timeout (short) at 8, six 3-byte procedures from 10, and four 20-byte
     * command pairs from 28.
     */
    static public class ConfigurationTable {
        public final static int ID = 0x11;


        private final static int COMMAND_BYTE_SIZE = 10;
        private final static int NUMBER_OF_COMMAND_STRINGS = 4;
        private final static int NUMBER_OF_PROCEDURES = 6;

        /**
         * All-zero template that parseBytes clones, so each command and response gets its own
         * buffer.
         */
        private final byte[] EMPTY_COMMAND_STRING = new byte[COMMAND_BYTE_SIZE];
        private short version = 0;
        /**
         * Stays 0 on a new table until toBytes computes 108, or holds whatever value parseBytes
         * read.
         */
        private byte size = 0;
        private int baud = 19200;
        /**
         * 0xFE is stored as the signed byte -2 and reported unsigned as 254.
         */
        private byte device = (byte) 0xFE;
        private short responseTimeout = 500;
        private List<ConfigurationProcedure> procedures = new ArrayList<>();
        private List<ConfigurationCommand> commands = new ArrayList<>();

        /**
         * Starts with empty lists; toBytes fills the missing slots with zeros.
         */
        public ConfigurationTable() {
        }

        public ConfigurationTable(char[] bytes) {
            parseBytes(bytes);
        }

        public void addConfigurationCommand(String command, String response) {
            this.commands.add(new ConfigurationCommand(this.commands.size(), command, response));
        }

        public void addConfigurationProcedure(byte offset, short duration) {
            this.procedures.add(new ConfigurationProcedure(this.procedures.size(), offset, duration));
        }

        /**
         * size is compared, and toBytes sets it, so serialising one of two otherwise equal new
         * tables makes them unequal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            final ConfigurationTable other = (ConfigurationTable) obj;
            return version == other.version && baud == other.baud && size == other.size
                    && device == other.device && responseTimeout == other.responseTimeout
                    && Objects.equals(procedures, other.procedures)
                    && Objects.equals(commands, other.commands);
        }

        @Override
        public int hashCode() {
            return Objects.hash(version, baud, size, device, responseTimeout, procedures, commands);
        }

        /**
         * Appends exactly six procedures and four commands; the constructor calls this on fresh
         * empty lists, so the counts match. Command and response strings keep their NUL padding,
         * so "AT\r" comes back as a 10-character string.
         */
        private void parseBytes(char[] array) {
            final ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(array));
            b.order(ByteOrder.LITTLE_ENDIAN);

            this.version = b.getShort();
            // Little-endian: baud 19200 is stored as the bytes 00 4B 00 00.
            this.baud = b.getInt();
            this.size = b.get();
            this.device = b.get();
            this.responseTimeout = b.getShort();

            for (int i = 0; i < NUMBER_OF_PROCEDURES; i++) {
                ConfigurationProcedure c = new ConfigurationProcedure(i);
                c.setOffset(b.get());
                c.setDuration(b.getShort());
                this.procedures.add(c);
            }

            for (int i = 0; i < NUMBER_OF_COMMAND_STRINGS; i++) {
                byte[] command = EMPTY_COMMAND_STRING.clone();
                byte[] response = EMPTY_COMMAND_STRING.clone();
                b.get(command, 0, COMMAND_BYTE_SIZE);
                b.get(response, 0, COMMAND_BYTE_SIZE);
                ConfigurationCommand c = new ConfigurationCommand(i);
                c.setCommand(new String(command, StandardCharsets.ISO_8859_1));
                c.setResponse(new String(response, StandardCharsets.ISO_8859_1));
                this.commands.add(c);
            }
        }

        //Create the correct byte array from the settings.
        public char[] toBytes() {
            // The layout is fixed, as parseBytes reads it: 6 procedures and 4 commands are always
            // written, missing entries as zero bytes and entries past those counts left out.
            final ByteBuffer b = ByteBuffer.allocate(calculateBinaryTableByteSize());
            b.order(ByteOrder.LITTLE_ENDIAN);

            b.putShort(this.version);
            b.putInt(this.baud);
            // calculateBinaryTableByteSize also writes 108 into the size field.
            b.put(calculateBinaryTableByteSize());
            b.put(this.device);
            b.putShort(this.responseTimeout);

            for (int i = 0; i < NUMBER_OF_PROCEDURES; i++) {
                // A missing slot is written as commandId 0 and duration 0.
                ConfigurationProcedure p = i < this.procedures.size() ? this.procedures.get(i) : new ConfigurationProcedure(i);
                b.put(p.getCommandId());
                b.putShort(p.getDuration());
            }

            for (int i = 0; i < NUMBER_OF_COMMAND_STRINGS; i++) {
                // A missing slot is written as 20 zero bytes, since a new command has empty
                // strings.
                ConfigurationCommand c = i < this.commands.size() ? this.commands.get(i) : new ConfigurationCommand(i);
                b.put(c.getPaddedCommandBytes());
                b.put(c.getPaddedResponseBytes());
            }

            b.rewind();
            return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
        }

        /**
         * Always 2+4+1+1+2 + 6×3 + 4×20 = 108. Calling this also overwrites the size field as a
         * side effect.
         */
        private byte calculateBinaryTableByteSize() {
            /*
             * Version 16bit, baud 32bit, size and device 8bit each,
             * timeout 16bit, 3 bytes per procedure, 2 x communication bytes per command
             */
            this.size = (byte) (Short.BYTES + Integer.BYTES + Byte.BYTES + Byte.BYTES + Short.BYTES +
                    (NUMBER_OF_PROCEDURES * (Byte.BYTES + Short.BYTES)) +
                    (NUMBER_OF_COMMAND_STRINGS * (COMMAND_BYTE_SIZE * 2)));
            return this.size;
        }

        /**
         * Lists every stored entry, including any beyond the six and four slots that toBytes
         * writes.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("---- Table ").append(ID).append("----").append("\n");

            sb.append("Version:  ").append(this.version).append("\n");
            sb.append("Baud:     ").append(this.baud).append("\n");
            sb.append("Device:   ").append(Byte.toUnsignedInt(this.device)).append("(")
                    .append(getDeviceName(this.device)).append(")").append("\n");
            sb.append("Timeout:     ").append(this.responseTimeout).append("\n");

            for (ConfigurationProcedure p : this.procedures) {
                sb.append(p.toString());
            }

            for (ConfigurationCommand c : this.commands) {
                sb.append(c.toString());
            }

            return sb.toString();
        }

        //Update from parsed JSON values.
        public void update(Map<String, Object> map) {
            // Reads only baud, code, timeout and the two lists; version and size keep their
            // current values. Missing keys fall back to 19200, 0xFE and 500.
            this.baud = (int) map.getOrDefault("baud", 19200);
            // An unsigned JSON code such as 254 narrows to the byte -2, which serialises back as
            // 0xFE.
            this.device = (byte) ((int) (map.getOrDefault("code", 0xFE)));
            this.responseTimeout = (short) ((int) (map.getOrDefault("timeout", 500)));
            // Both lists are replaced, so an absent "command" or "commandstring" key leaves that
            // list empty.
            this.procedures = new ArrayList<>();
            this.commands = new ArrayList<>();

            // Ids are renumbered from 0 in array order; an element that is not a Map causes a
            // ClassCastException.
            Optional.ofNullable((List<Map<String, Object>>) map.get("command")).ifPresent(commands -> {
                int i = 0;
                for (Map<String, Object> m : commands) {
                    ConfigurationProcedure p = new ConfigurationProcedure(i++);
                    // A JSON offset of 200 narrows to -56, which writes the byte 0xC8 and is
                    // reported as 200 again.
                    p.setOffset((byte) (int) (m.getOrDefault("offset", 0)));
                    p.setDuration((short) (int) (m.getOrDefault("duration", 0)));
                    this.procedures.add(p);
                }
            });

            Optional.ofNullable((List<Map<String, Object>>) map.get("commandstring")).ifPresent(commands -> {
                int i = 0;
                for (Map<String, Object> m : commands) {
                    ConfigurationCommand c = new ConfigurationCommand(i++);
                    // Uses setCommand, so backslash escapes written by getPrintableCommand are
                    // kept as literal characters here; setPrintableCommand is what turns them back
                    // into CR and LF.
                    c.setCommand((String) (m.getOrDefault("command", "")));
                    c.setResponse((String) (m.getOrDefault("response", "")));
                    this.commands.add(c);
                }
            });
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<ConfigurationCommand> getCommands() {
            return this.commands;
        }

        public List<ConfigurationProcedure> getProcedures() {
            return this.procedures;
        }

        public void setBaud(int baud) {
            this.baud = baud;
        }

        public int getBaud() {
            return this.baud;
        }

        public byte getDeviceId() {
            return this.device;
        }

        public short getResponseTimeout() {
            return this.responseTimeout;
        }

        public void setResponseTimeout(short responseTimeout) {
            this.responseTimeout = responseTimeout;
        }

        /**
         * size is the stored field, so it reads 0 for a new table until toBytes has run.
         */
        public JsonNode toJsonNode() {
            ObjectNode node = DeviceConfiguration.MAPPER.createObjectNode();
            node.put("id", ID);
            node.put("version", this.version);
            node.put("size", this.size);
            node.put("baud", this.baud);
            node.put("code", Byte.toUnsignedInt(this.device));
            node.put("timeout", (int) this.responseTimeout);
            node.set("command", proceduresToJsonNode());
            node.set("commandstring", commandsToJsonNode());
            return node;
        }

        /**
         * Same content as toJsonNode without "id", with code renamed to deviceId and commandstring
         * to commandString.
         */
        public JsonNode toJsonNodeV2() {
            ObjectNode node = DeviceConfiguration.MAPPER.createObjectNode();
            node.put("version", this.version);
            node.put("size", this.size);
            node.put("baud", this.baud);
            node.put("deviceId", Byte.toUnsignedInt(this.device));
            node.put("timeout", (int) this.responseTimeout);
            node.set("command", proceduresToJsonNode());
            node.set("commandString", commandsToJsonNode());
            return node;
        }


        private JsonNode proceduresToJsonNode() {
            ArrayNode array = DeviceConfiguration.MAPPER.createArrayNode();
            for (ConfigurationProcedure p : this.procedures) {
                array.add(p.toJsonNode());
            }
            return array;
        }

        private JsonNode commandsToJsonNode() {
            ArrayNode array = DeviceConfiguration.MAPPER.createArrayNode();
            for (ConfigurationCommand c : this.commands) {
                array.add(c.toJsonNode());
            }
            return array;
        }

        public void setDeviceId(byte deviceId) {
            this.device = deviceId;
        }
    }
}
