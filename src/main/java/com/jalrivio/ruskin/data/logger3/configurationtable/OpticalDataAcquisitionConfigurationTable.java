/*
 * Holds the optical data-acquisition settings and owns two nested gain-switching tables. The
 * settings are a version, an LED DAC level, slow and fast settling, read and ADC ODR values,
 * gain-search settings, and four per-gain configuration and pulse-count bytes. The object is
 * filled with defaults by the constructor, from a parameter map by set, or from a CRC-checked char
 * array by setBytes. It is written out as CRC-protected chars by getBytes, or as one flat JSON
 * object by toJsonNode or toJsonNodeV2. The geoPosition argument routes binary reads and writes: 4
 * goes to the factory table, 5 to the deployment table, and any other value to this table's own
 * 26-byte layout.
 */
package com.jalrivio.ruskin.data.logger3.configurationtable;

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

import org.apache.log4j.Logger;

public class OpticalDataAcquisitionConfigurationTable implements Configuration {
    private static final Logger LOG = Logger.getLogger(OpticalDataAcquisitionConfigurationTable.class);
    /**
     * Identifier returned by getId; the nested deployment table reports its own ID of 5.
     */
    public static final int ID = 27;
    /**
     * Byte length of this table's own binary form before the CRC: eight little-endian shorts (16
     * bytes), two single bytes, then four gain/pulse byte pairs (8 bytes), so 16 + 2 + 8 = 26.
     */
    private static final int TABLE_SIZE = 26;
    /**
     * Fixes the length of both per-gain arrays and the loop bounds in the binary and JSON code;
     * the per-gain accessors check the matching 0-3 range with literals.
     */
    private static final int NUM_GAINS = 4;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private short version;
    private short ledDAC;
    private short slowSettlingTime;
    private short slowReadTime;
    private short slowAdcOdrSetting;
    private short fastSettlingTime;
    private short fastReadTime;
    private short fastAdcOdrSetting;
    private byte gainSearchFlags;
    private byte gainSearchNumberOfSamples;
    /**
     * Both per-gain arrays are stored as signed Java bytes but read back through
     * Byte.toUnsignedInt, so a stored -1 reads as 255.
     */
    private byte[] gainConfigurations;
    private byte[] dataAcquisitionNumOfPulses;

    // The following two tables are included in this table
    private OpticalDeploymentGainSwitchingConfigurationTable opticalDeploymentGainSwitchingConfigurationTable;
    private OpticalFactoryGainSwitchingConfigurationTable opticalFactoryGainSwitchingConfigurationTable;

    /**
     * The per-gain arrays are allocated only here and in the copy constructor, and are afterwards
     * written element by element. Some defaults here differ from the fallbacks in set: for
     * example, slowReadTime is 0x0168 (360) here but 400 there.
     */
    public OpticalDataAcquisitionConfigurationTable() {
        gainConfigurations = new byte[NUM_GAINS];
        dataAcquisitionNumOfPulses = new byte[NUM_GAINS];

        version = (short) 0;
        ledDAC = (short) 2784;
        slowSettlingTime = (short) 0x01f4;
        slowReadTime = (short) 0x0168;
        slowAdcOdrSetting = (short) 0x0008;
        fastSettlingTime = (short) 0x01f4;
        fastReadTime = (short) 0x0168;
        fastAdcOdrSetting = (short) 0x0008;
        gainSearchFlags = (short) 0x00;
        gainSearchNumberOfSamples = (short) 0x0002;

        gainConfigurations[0] = (short) 0x00;
        gainConfigurations[1] = (short) 0x10;
        gainConfigurations[2] = (short) 0x20;
        gainConfigurations[3] = (short) 0x30;

        dataAcquisitionNumOfPulses[0] = (short) 0x04;
        dataAcquisitionNumOfPulses[1] = (short) 0x04;
        dataAcquisitionNumOfPulses[2] = (short) 0x04;
        dataAcquisitionNumOfPulses[3] = (short) 0x04;

        // Each nested table starts from its own defaults; the deployment table's fillDefault gives
        // mode 2 and initial gain value 1.
        opticalDeploymentGainSwitchingConfigurationTable = new OpticalDeploymentGainSwitchingConfigurationTable();
        opticalFactoryGainSwitchingConfigurationTable = new OpticalFactoryGainSwitchingConfigurationTable();
    }

    /**
     * Both gain arrays are cloned and the two nested tables are copied, so changing the copy
     * leaves the source as it is.
     */
    public OpticalDataAcquisitionConfigurationTable(OpticalDataAcquisitionConfigurationTable opticalDataAcquisitionConfigurationTable) {
        this.version = opticalDataAcquisitionConfigurationTable.version;
        this.ledDAC = opticalDataAcquisitionConfigurationTable.ledDAC;
        this.slowSettlingTime = opticalDataAcquisitionConfigurationTable.slowSettlingTime;
        this.slowReadTime = opticalDataAcquisitionConfigurationTable.slowReadTime;
        this.slowAdcOdrSetting = opticalDataAcquisitionConfigurationTable.slowAdcOdrSetting;
        this.fastSettlingTime = opticalDataAcquisitionConfigurationTable.fastSettlingTime;
        this.fastReadTime = opticalDataAcquisitionConfigurationTable.fastReadTime;
        this.fastAdcOdrSetting = opticalDataAcquisitionConfigurationTable.fastAdcOdrSetting;
        this.gainSearchFlags = opticalDataAcquisitionConfigurationTable.gainSearchFlags;
        this.gainSearchNumberOfSamples = opticalDataAcquisitionConfigurationTable.gainSearchNumberOfSamples;

        this.gainConfigurations = opticalDataAcquisitionConfigurationTable.gainConfigurations.clone();
        this.dataAcquisitionNumOfPulses = opticalDataAcquisitionConfigurationTable.dataAcquisitionNumOfPulses.clone();

        this.opticalDeploymentGainSwitchingConfigurationTable = opticalDataAcquisitionConfigurationTable.opticalDeploymentGainSwitchingConfigurationTable.copy();
        this.opticalFactoryGainSwitchingConfigurationTable = opticalDataAcquisitionConfigurationTable.opticalFactoryGainSwitchingConfigurationTable.copy();
    }

    @Override
    public Configuration copy() {
        // Returns a deep copy built by the copy constructor above.
        return new OpticalDataAcquisitionConfigurationTable(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, and it lets a subclass instance with equal fields count as
        // equal.
        if (!(obj instanceof OpticalDataAcquisitionConfigurationTable)) {
            return false;
        }
        // Equality compares every field that hashCode uses.
        OpticalDataAcquisitionConfigurationTable other = (OpticalDataAcquisitionConfigurationTable) obj;
        if (fastAdcOdrSetting == other.fastAdcOdrSetting && fastReadTime == other.fastReadTime
                && fastSettlingTime == other.fastSettlingTime && gainSearchFlags == other.gainSearchFlags
                && gainSearchNumberOfSamples == other.gainSearchNumberOfSamples && ledDAC == other.ledDAC
                && Objects.equals(opticalDeploymentGainSwitchingConfigurationTable, other.opticalDeploymentGainSwitchingConfigurationTable)
                && Objects.equals(opticalFactoryGainSwitchingConfigurationTable, other.opticalFactoryGainSwitchingConfigurationTable)
                && slowAdcOdrSetting == other.slowAdcOdrSetting && slowReadTime == other.slowReadTime
                && slowSettlingTime == other.slowSettlingTime && version == other.version
                && Arrays.equals(gainConfigurations, other.gainConfigurations)
                && Arrays.equals(dataAcquisitionNumOfPulses, other.dataAcquisitionNumOfPulses)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public char[] getBytes(int geoPosition){
        char[] charArray;
        // geoPosition selects one table's binary form: 4 gives the factory gain-switching table, 5
        // the deployment table, and any other value this table's own 26 bytes plus CRC. The three
        // forms are never joined into one array.
        switch(geoPosition){
        case 4:
            charArray = opticalFactoryGainSwitchingConfigurationTable.getBytes(geoPosition);
            break;
        case 5:
            charArray = opticalDeploymentGainSwitchingConfigurationTable.getBytes(geoPosition);
            break;
        default:
            charArray=getBytesLocal();
        }
        return charArray;
    }

    /**
     * @param gainIdx <0,3>
     * @return 0-255 the number of pulses
     */
    public int getDataAcquisitionNumPulses(int gainIdx) {
        // Only slots 0-3 are accepted, so an out-of-range index fails here with a clear message
        // instead of an array exception.
        if (gainIdx < 0 || gainIdx > 3) {
            throw new IllegalArgumentException(String.format("Invalid gain index of %d. Expected value [0-3]", gainIdx));
        }

        // Unsigned read, so a raw byte 0xC8 is returned as 200 rather than -56.
        return Byte.toUnsignedInt(dataAcquisitionNumOfPulses[gainIdx]);
    }

    public int getFastAdcOdrSetting() {
        // The short field is widened with its sign, so a setter value above 32767 reads back
        // negative: 40000 is stored as -25536 and returned as -25536.
        return fastAdcOdrSetting;
    }

    public int getFastReadTime() {
        return fastReadTime;
    }

    public int getFastSettlingTime() {
        return fastSettlingTime;
    }

    /**
     * @param gainIdx <0,3>
     * @return 0-255 config for single gain
     */
    public int getGainConfiguration(int gainIdx) {
        if (gainIdx < 0 || gainIdx > 3) {
            throw new IllegalArgumentException(String.format("Invalid gain index of %d. Expected value [0-3]", gainIdx));
        }
        return Byte.toUnsignedInt(gainConfigurations[gainIdx]);
    }

    public int getGainSearchFlags() {
        // Unsigned view of the flags byte, in the range 0-255.
        return Byte.toUnsignedInt(gainSearchFlags);
    }

    public int getGainSearchNumberOfSamples() {
        return Byte.toUnsignedInt(gainSearchNumberOfSamples);
    }

    @Override
    public int getId() {
        return ID;
    }

    public int getLedDAC() {
        // setLedDAC keeps this in 0-4095, but setBytesLocal stores whatever 16-bit value arrives.
        return ledDAC;
    }

    public OpticalDeploymentGainSwitchingConfigurationTable getOpticalDeploymentGainSwitchingConfigurationTable() {
        // Returns the live nested table, not a copy, so changes made through it alter this table's
        // bytes, JSON and equality.
        return opticalDeploymentGainSwitchingConfigurationTable;
    }

    public OpticalFactoryGainSwitchingConfigurationTable getOpticalFactoryGainSwitchingConfigurationTable() {
        return opticalFactoryGainSwitchingConfigurationTable;
    }

    public int getSlowAdcOdrSetting() {
        return slowAdcOdrSetting;
    }

    public int getSlowReadTime() {
        return slowReadTime;
    }

    public int getSlowSettlingTime() {
        return slowSettlingTime;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        // The arrays are hashed by content with Arrays.hashCode, matching Arrays.equals in equals,
        // so equal tables hash alike. The nested tables contribute their own hashCode.
        return Objects.hash(fastAdcOdrSetting,
                fastReadTime,
                fastSettlingTime,
                gainSearchFlags,
                gainSearchNumberOfSamples,
                ledDAC,
                opticalDeploymentGainSwitchingConfigurationTable,
                opticalFactoryGainSwitchingConfigurationTable,
                slowAdcOdrSetting,
                slowReadTime,
                slowSettlingTime,
                version,
                Arrays.hashCode(gainConfigurations),
                Arrays.hashCode(dataAcquisitionNumOfPulses));
    }

    @Override
    public void set(Map<String, Object> parameters) {
        // Each absent key falls back to a default. A present value must be an Integer or the cast
        // throws ClassCastException, and a key mapped to null unboxes into a NullPointerException.
        // Fields are set in this order, so a failure part way leaves the earlier fields already
        // changed.
        setVersion((Integer) parameters.getOrDefault("version", 0));
        // Goes through the range-checked setter, so a value outside 0-4095 throws
        // IllegalArgumentException after version has already been updated.
        setLedDAC((Integer) parameters.getOrDefault("ledDAC", 2784));
        setSlowSettlingTime((Integer) parameters.getOrDefault("slowSettlingTime", 500));
        setSlowReadTime((Integer) parameters.getOrDefault("slowReadTime", 400));
        setSlowAdcOdrSetting((Integer) parameters.getOrDefault("slowAdcOdrSetting", 8));
        setFastSettlingTime((Integer) parameters.getOrDefault("fastSettlingTime", 350));
        setFastReadTime((Integer) parameters.getOrDefault("fastReadTime", 350));
        setFastAdcOdrSetting((Integer) parameters.getOrDefault("fastAdcOdrSetting", 8));
        setGainSearchFlags((Integer) parameters.getOrDefault("gainSearchFlags", 0));
        setGainSearchNumberOfSamples((Integer) parameters.getOrDefault("gainSearchNumberOfSamples", 2));

        // Both lists are optional. When present, element i goes to gain slot i, so a two-element
        // list updates slots 0 and 1 and leaves 2 and 3 as they were. A fifth element throws
        // IllegalArgumentException after the first four are written.
        Optional.ofNullable((List<Integer>) parameters.get("gainConfigurations"))
            .ifPresent(gainConfigs -> {
                for (int i = 0; i < gainConfigs.size(); i++) {
                    setGainConfiguration(gainConfigs.get(i), i);
                }
            });
        Optional.ofNullable((List<Integer>) parameters.get("dataAcquisitionNumOfPulses"))
            .ifPresent(numPulses -> {
                for (int i = 0; i < numPulses.size(); i++) {
                    setDataAcquisitionNumPulses(numPulses.get(i), i);
                }
            });

        // The same map is handed to both nested tables, so their keys (mode and initialgainvalue
        // for the deployment table) share one namespace with this table's keys.
        opticalFactoryGainSwitchingConfigurationTable.set(parameters);
        opticalDeploymentGainSwitchingConfigurationTable.set(parameters);
    }

    @Override
    public void setBytes(char[] byteArray, int geoPosition){
        // The CRC is checked before routing, so a bad array changes nothing in any of the three
        // tables. The deployment table's own fallback to defaults on a bad CRC is therefore not
        // reached through this path.
        if (!CRC16CCITT.hasValidCRC(byteArray)) {
            LOG.error("Invalid CRC on supplied bytes. NOOP performed.");
            return;
        }
        // Routing mirrors getBytes: 4 goes to the factory table, 5 to the deployment table, and
        // anything else to this table.
        switch(geoPosition){
        case 4:
            opticalFactoryGainSwitchingConfigurationTable.setBytes(byteArray, geoPosition);
            break;
        case 5:
            opticalDeploymentGainSwitchingConfigurationTable.setBytes(byteArray, geoPosition);
            break;
        default:
            setBytesLocal(byteArray);
        }
    }



    public void setDataAcquisitionNumPulses(int dataAcquisitionNumOfPulses, int gainIdx) {
        if (gainIdx < 0 || gainIdx > 3) {
            throw new IllegalArgumentException(String.format("Invalid gain index of %d. Expected value [0-3]", gainIdx));
        }
        // FIXME add value check? (u8)
        this.dataAcquisitionNumOfPulses[gainIdx] = (byte) dataAcquisitionNumOfPulses;
    }

    public void setFastAdcOdrSetting(int fastAdcOdrSetting) {
        // TODO add value check?
        this.fastAdcOdrSetting = (short) fastAdcOdrSetting;
    }

    public void setFastReadTime(int fastReadTime) {
        // TODO add value check?
        this.fastReadTime = (short) fastReadTime;
    }

    public void setFastSettlingTime(int fastSettlingTime) {
        // TODO add value check?
        this.fastSettlingTime = (short) fastSettlingTime;
    }

    public void setGainConfiguration(int gainConfiguration, int gainIdx) {
        if (gainIdx < 0 || gainIdx > 3) {
            throw new IllegalArgumentException(String.format("Invalid gain index of %d. Expected value [0-3]", gainIdx));
        }
        // FIXME add value check? (u8)
        this.gainConfigurations[gainIdx] = (byte) (gainConfiguration & 0xFF);
    }

    public void setGainSearchFlags(int gainSearchFlags) {
        // TODO add value check?
        this.gainSearchFlags = (byte) (gainSearchFlags & 0xFF);
    }

    public void setGainSearchNumberOfSamples(int gainSearchNumberOfSamples) {
        // TODO add value check?
        this.gainSearchNumberOfSamples = (byte) (gainSearchNumberOfSamples & 0xFF);
    }

    public void setLedDAC(int ledDAC) {
        // The bounds admit exactly the 12-bit values 0-4095, so the short cast below never
        // truncates.
        if (ledDAC < 0 || ledDAC >= 4096) {
            throw new IllegalArgumentException(String.format("Invalid LED DAC %d. Expected value [0-4095]", ledDAC));
        }
        this.ledDAC = (short) ledDAC;
    }

    public void setOpticalDeploymentGainSwitchingConfigurationTable(
            OpticalDeploymentGainSwitchingConfigurationTable opticalDeploymentGainSwitchingConfigurationTable) {
        // Stores the given instance itself. A null here makes any later call that reaches this
        // nested table throw NullPointerException, while equals and hashCode tolerate it.
        this.opticalDeploymentGainSwitchingConfigurationTable = opticalDeploymentGainSwitchingConfigurationTable;
    }

    public void setOpticalFactoryGainSwitchingConfigurationTable(
            OpticalFactoryGainSwitchingConfigurationTable opticalFactoryGainSwitchingConfigurationTable) {
        this.opticalFactoryGainSwitchingConfigurationTable = opticalFactoryGainSwitchingConfigurationTable;
    }

    public void setSlowAdcOdrSetting(int slowAdcOdrSetting) {
        // TODO add value check?
        this.slowAdcOdrSetting = (short) slowAdcOdrSetting;
    }

    public void setSlowReadTime(int slowReadTime) {
        // TODO add value check?
        this.slowReadTime = (short) slowReadTime;

    }

    public void setSlowSettlingTime(int slowSettlingTime) {
        // TODO add value check?
        this.slowSettlingTime = (short) slowSettlingTime;
    }

    public void setVersion(int version) {
        // TODO add value check?
        this.version = (short) version;

    }

    @Override
    public JsonNode toJsonNode() {
        ObjectNode rootNode = MAPPER.createObjectNode();
        // setAll copies each child's fields into one flat object, and a later call overwrites any
        // key already present. The factory table's keys therefore win over the deployment table's,
        // which win over this table's.
        rootNode.setAll((ObjectNode) mainTableToJsonNode());
        rootNode.setAll((ObjectNode) opticalDeploymentGainSwitchingConfigurationTable.toJsonNode());
        rootNode.setAll((ObjectNode) opticalFactoryGainSwitchingConfigurationTable.toJsonNode());

        return rootNode;
    }

    @Override
    public JsonNode toJsonNodeV2() {
        ObjectNode rootNode = MAPPER.createObjectNode();
        rootNode.setAll((ObjectNode) mainTableToJsonNode());
        // Only the nested tables differ between the two forms; for the deployment table the gain
        // key changes from initialgainvalue to initialGainValue.
        rootNode.setAll((ObjectNode) opticalDeploymentGainSwitchingConfigurationTable.toJsonNodeV2());
        rootNode.setAll((ObjectNode) opticalFactoryGainSwitchingConfigurationTable.toJsonNodeV2());

        return rootNode;
    }

    private JsonNode mainTableToJsonNode() {
        ObjectNode rootNode = MAPPER.createObjectNode();
        // The field names written here are the same keys that set reads.
        rootNode.put("version", version);
        rootNode.put("ledDAC", ledDAC);
        rootNode.put("slowSettlingTime", slowSettlingTime);
        rootNode.put("slowReadTime", slowReadTime);
        rootNode.put("slowAdcOdrSetting", slowAdcOdrSetting);
        rootNode.put("fastSettlingTime", fastSettlingTime);
        rootNode.put("fastReadTime", fastReadTime);
        rootNode.put("fastAdcOdrSetting", fastAdcOdrSetting);
        rootNode.put("gainSearchFlags", gainSearchFlags);
        rootNode.put("gainSearchNumberOfSamples", gainSearchNumberOfSamples);

        ArrayNode gainConfigNode = rootNode.putArray("gainConfigurations");
        ArrayNode numPulsesNode = rootNode.putArray("dataAcquisitionNumOfPulses");

        // Per-gain bytes are written unsigned (0-255), in slot order 0-3, as two parallel arrays.
        for (int i = 0; i < NUM_GAINS; i++) {
            gainConfigNode.add(Byte.toUnsignedInt(gainConfigurations[i]));
            numPulsesNode.add(Byte.toUnsignedInt(dataAcquisitionNumOfPulses[i]));
        }

        return rootNode;
    }

    @Override
    public String toString() {
        return "TridenteDataAcquisitionConfigurationTable [version=" + version + ", ledDAC=" + ledDAC
                + ", slowSettlingTime=" + slowSettlingTime + ", slowReadTime=" + slowReadTime + ", slowAdcOdrSetting="
                + slowAdcOdrSetting + ", fastSettlingTime=" + fastSettlingTime + ", fastReadTime=" + fastReadTime
                + ", fastAdcOdrSetting=" + fastAdcOdrSetting + ", gainSearchFlags=" + gainSearchFlags
                + ", gainSearchNumberOfSamples=" + gainSearchNumberOfSamples + ", gainConfigurations="
                + Arrays.toString(gainConfigurations) + ", dataAcquisitionNumOfPulses="
                + Arrays.toString(dataAcquisitionNumOfPulses) + ", opticalDeploymentGainSwitchingConfigurationTable="
                + opticalDeploymentGainSwitchingConfigurationTable
                + ", opticalFactoryGainSwitchingConfigurationTable="
                + opticalFactoryGainSwitchingConfigurationTable + "]";
    }

    private char[] getBytesLocal() {
        // Little-endian order puts the low byte of each short first: ledDAC 2784 (0x0AE0) is
        // written as 0xE0 then 0x0A.
        ByteBuffer byteBuffer = ByteBuffer.allocate(TABLE_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putShort(version);
        byteBuffer.putShort(ledDAC);
        byteBuffer.putShort(slowSettlingTime);
        byteBuffer.putShort(slowReadTime);
        byteBuffer.putShort(slowAdcOdrSetting);
        byteBuffer.putShort(fastSettlingTime);
        byteBuffer.putShort(fastReadTime);
        byteBuffer.putShort(fastAdcOdrSetting);
        byteBuffer.put(gainSearchFlags);
        byteBuffer.put(gainSearchNumberOfSamples);

        // Configuration and pulse count alternate per slot, so bytes 18-25 are config0, pulses0,
        // config1, pulses1, and so on.
        for (int i = 0; i < NUM_GAINS; i++) {
            byteBuffer.put(gainConfigurations[i]);
            byteBuffer.put(dataAcquisitionNumOfPulses[i]);
        }

        // Without the rewind, the position sits at 26 with nothing remaining, and decode would
        // produce an empty array.
        byteBuffer.rewind();
        // ISO-8859-1 maps each byte to the char of the same value (0-255), so the array carries
        // the raw bytes one per char. CRC16CCITT.addCRC then adds the CRC to it.
        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(byteBuffer).array());
    }

    private void setBytesLocal(char[] byteArray) {
        // Encoding through ISO-8859-1 turns each char back into its byte. Only the first 26 bytes
        // are read, so trailing CRC chars are ignored. A shorter array throws
        // BufferUnderflowException after the fields read so far have been overwritten.
        ByteBuffer byteBuffer = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(byteArray));
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.version = byteBuffer.getShort();
        this.ledDAC = byteBuffer.getShort();
        this.slowSettlingTime = byteBuffer.getShort();
        this.slowReadTime = byteBuffer.getShort();
        this.slowAdcOdrSetting = byteBuffer.getShort();
        this.fastSettlingTime = byteBuffer.getShort();
        this.fastReadTime = byteBuffer.getShort();
        this.fastAdcOdrSetting = byteBuffer.getShort();
        // Bytes are stored as received, with no range checks; the getters apply the unsigned view.
        this.gainSearchFlags = byteBuffer.get();
        this.gainSearchNumberOfSamples = byteBuffer.get();

        for (int i = 0; i < NUM_GAINS; i++) {
            this.gainConfigurations[i] = byteBuffer.get();
            this.dataAcquisitionNumOfPulses[i] = byteBuffer.get();
        }
    }
}
