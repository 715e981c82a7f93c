/*
 * Holds configuration table 26 as typed fields and converts it between four forms: a little-endian
 * char array for the device (getBytes and setBytes), a key-value map read by set, a Jackson JSON
 * object from toJsonNode, and a text dump from toString. getBytes and setBytes walk the fields in
 * one fixed order: two shorts, twelve floats, twenty-six shorts, then the serial array. A field
 * that is added or moved must therefore change both methods and the length default together. set
 * and toJsonNode share one set of key names, and equals, hashCode and copy each list every field,
 * so those must change with it too. The segmentedSerialNumber array is the one piece of shared
 * mutable state: setBytes fills it in place, set replaces it, and its length decides how many
 * shorts both byte methods handle.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger3.fe3.PA10;
import com.jalrivio.ruskin.data.model.util.ArrayUtils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class Pa10ConfigurationTable implements Configuration {

    /**
     * The table id: getBytes and setBytes act only when passed this value, and getId returns it.
     */
    public static final int ID = 26;
    /**
     * Shared Jackson mapper, used here only as the factory for the empty ObjectNode in toJsonNode.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOG = Logger.getLogger(Pa10ConfigurationTable.class);
    /**
     * Every multi-byte field below is stored little-endian, as set in both getBytes and setBytes.
     */
    private short version = 0; // bytes: 1-2 signed int
    /**
     * Default 120 is the sum of the layout below: two shorts (4 bytes), twelve floats (48),
     * twenty-six shorts (52) and the eight-short serial array (16). getBytes sizes its buffer from
     * this field, and setBytes overwrites it with the value read from the device.
     */
    private short length = 120; // bytes 3-4
    private float minPressure1 = 0;  // bytes 5-8
    /**
     * No initializer, so it is 0f after the no-argument constructor; the pressure-rating
     * constructor fills it, and set falls back to 1f when max_p1 is missing.
     */
    private float maxPressure1; // bytes 9-12
    /**
     * NaN is the default for the second pressure channel, the temperature limits and the second
     * observable-temperature limits; set keeps the same NaN defaults, and equals treats two NaN
     * values as equal.
     */
    private float minPressure2 = Float.NaN; // bytes 13-16
    private float maxPressure2 = Float.NaN; // bytes 17-20
    private float minTemperature = Float.NaN; //bytes 21-24
    private float maxTemperature = Float.NaN; //bytes 25-28
    private float minObservableTemperature1 = -5f; // bytes 29-32
    private float maxObservableTemperature1 = 35f; // bytes 33-36
    private float minObservableTemperature2 = Float.NaN; // Bytes 37-40
    private float maxObservableTemperature2 = Float.NaN; // bytes 41-44
    private float minCh0 = 0f; // Bytes 45-48
    private float maxCh0 = 0f; // Bytes 49-52
    private short uartSettings = 1; // bytes 53-54
    private short filterFactorySettings = 1; // bytes 55-56
    private short serialNumberHighBytes; // bytes 57-58
    private short serialNumberLowBytes; // bytes 59-60
    private short activePressureChannels = 1; // byte 61-62
    private short activeTemperatureChannels = 1; // byte 63-64
    private short configurationCh0; // byte 65-66
    private short temperatureMeasurementIntervalSeconds = 1; // byte 67-68
    private short lowPassFilterPressure; // byte 69-70
    private short pressureMode; // byte 71-72
    private short filterControl; // byte 73-74
    private short dacControl; // byte 75-76
    private short deviceStatus; // byte 77-78
    private short deviceAddress; // byte 79-80
    private short classGroup; // byte 81-82
    private short yearWeek; // byte 83-84
    private short conductivityPower; // byte 85-86
    private short conductivityRange; // byte 87-88
    private short conductivityTemperatureCompensationCoefficient; // byte 89-90
    private short minInterframeTimeAt9600; // byte 91-92
    private short minInterframeTimeAt115200; // byte 93-94
    private short samplesPerSecond; // byte 95-96
    private short autoSleepMode = 128; // byte 97-98
    private short sleepTimeout = 500; // byte 99-100
    private short startLatencyMillis = 15; // byte 101-102
    private short smaWindow = 256; // byte 103 - 104
    /**
     * Eight shorts, written and read in order as the last 16 bytes of the table. The loops in
     * getBytes, setBytes and toString use this array's actual length, so an array of another size
     * from set changes how many bytes those methods handle.
     */
    private short[] segmentedSerialNumber = new short[8]; // bytes 105-120

    /**
     * Leaves every field at its declared default, with maxPressure1 at 0f.
     */
    public Pa10ConfigurationTable() {

    }

    /**
     * Only maxPressure1 differs from the no-argument constructor; it takes the over-pressure value
     * PA10 returns for the given rating string.
     */
    public Pa10ConfigurationTable(final String pressureRating) {
        this.maxPressure1 = PA10.getOverPressure(pressureRating);
    }

    /**
     * Builds a field-by-field copy. The maxPressure1 that the constructor derives from rating "1"
     * is overwritten by this table's value below, so the new object ends up equal to this one.
     */
    @Override
    public Configuration copy() {
        Pa10ConfigurationTable copy = new Pa10ConfigurationTable("1");

        copy.version = this.version;
        copy.length = this.length;
        copy.minPressure1 = this.minPressure1;
        copy.maxPressure1 = this.maxPressure1;
        copy.minPressure2 = this.minPressure2;
        copy.maxPressure2 = this.maxPressure2;
        copy.minTemperature = this.minTemperature;
        copy.maxTemperature = this.maxTemperature;
        copy.minObservableTemperature1 = this.minObservableTemperature1;
        copy.maxObservableTemperature1 = this.maxObservableTemperature1;
        copy.minObservableTemperature2 = this.minObservableTemperature2;
        copy.maxObservableTemperature2 = this.maxObservableTemperature2;
        copy.minCh0 = this.minCh0;
        copy.maxCh0 = this.maxCh0;
        copy.uartSettings = this.uartSettings;
        copy.filterFactorySettings = this.filterFactorySettings;
        copy.serialNumberHighBytes = this.serialNumberHighBytes;
        copy.serialNumberLowBytes = this.serialNumberLowBytes;
        copy.activePressureChannels = this.activePressureChannels;
        copy.activeTemperatureChannels = this.activeTemperatureChannels;
        copy.configurationCh0 = this.configurationCh0;
        copy.temperatureMeasurementIntervalSeconds = this.temperatureMeasurementIntervalSeconds;
        copy.lowPassFilterPressure = this.lowPassFilterPressure;
        copy.pressureMode = this.pressureMode;
        copy.filterControl = this.filterControl;
        copy.dacControl = this.dacControl;
        copy.deviceStatus = this.deviceStatus;
        copy.deviceAddress = this.deviceAddress;
        copy.classGroup = this.classGroup;
        copy.yearWeek = this.yearWeek;
        copy.conductivityPower = this.conductivityPower;
        copy.conductivityRange = this.conductivityRange;
        copy.conductivityTemperatureCompensationCoefficient = this.conductivityTemperatureCompensationCoefficient;
        copy.minInterframeTimeAt9600 = this.minInterframeTimeAt9600;
        copy.minInterframeTimeAt115200 = this.minInterframeTimeAt115200;
        copy.samplesPerSecond = this.samplesPerSecond;
        copy.autoSleepMode = this.autoSleepMode;
        copy.sleepTimeout = this.sleepTimeout;
        copy.startLatencyMillis = this.startLatencyMillis;
        copy.smaWindow = this.smaWindow;

        // setBytes fills the array in place, so the copy needs its own array
        copy.segmentedSerialNumber = this.segmentedSerialNumber == null ? null : this.segmentedSerialNumber.clone();
        return copy;
    }

    @Override
    public boolean equals(final Object o) {
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a Pa10ConfigurationTable, which keeps equals symmetric.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        final Pa10ConfigurationTable pa10 = (Pa10ConfigurationTable) o;

        // Objects.equals boxes each primitive, so floats compare by Float.equals: two NaN limits
        // are equal, while 0.0f and -0.0f are not. The serial array is compared by content with
        // Arrays.equals, which matches Arrays.hashCode in hashCode.
        return Objects.equals(pa10.version, this.version)
                && Objects.equals(pa10.length, this.length)
                && Objects.equals(pa10.uartSettings, this.uartSettings)
                && Objects.equals(pa10.filterFactorySettings, this.filterFactorySettings)
                && Objects.equals(pa10.serialNumberHighBytes, this.serialNumberHighBytes)
                && Objects.equals(pa10.serialNumberLowBytes, this.serialNumberLowBytes)
                && Objects.equals(pa10.activePressureChannels, this.activePressureChannels)
                && Objects.equals(pa10.activeTemperatureChannels, this.activeTemperatureChannels)
                && Objects.equals(pa10.configurationCh0, this.configurationCh0)
                && Objects.equals(pa10.temperatureMeasurementIntervalSeconds,
            this.temperatureMeasurementIntervalSeconds)
                && Objects.equals(pa10.lowPassFilterPressure, this.lowPassFilterPressure)
                && Objects.equals(pa10.pressureMode, this.pressureMode)
                && Objects.equals(pa10.filterControl, this.filterControl)
                && Objects.equals(pa10.dacControl, this.dacControl)
                && Objects.equals(pa10.deviceStatus, this.deviceStatus)
                && Objects.equals(pa10.deviceAddress, this.deviceAddress)
                && Objects.equals(pa10.classGroup, this.classGroup)
                && Objects.equals(pa10.yearWeek, this.yearWeek)
                && Objects.equals(pa10.conductivityPower, this.conductivityPower)
                && Objects.equals(pa10.conductivityRange, this.conductivityRange)
                && Objects.equals(pa10.conductivityTemperatureCompensationCoefficient,
            this.conductivityTemperatureCompensationCoefficient)
                && Objects.equals(pa10.minInterframeTimeAt9600, this.minInterframeTimeAt9600)
                && Objects.equals(pa10.minInterframeTimeAt115200, this.minInterframeTimeAt115200)
                && Objects.equals(pa10.samplesPerSecond, this.samplesPerSecond)
                && Arrays.equals(pa10.segmentedSerialNumber, this.segmentedSerialNumber)
                && Objects.equals(pa10.autoSleepMode, this.autoSleepMode)
                && Objects.equals(pa10.sleepTimeout, this.sleepTimeout)
                && Objects.equals(pa10.startLatencyMillis, this.startLatencyMillis)
                && Objects.equals(pa10.smaWindow, this.smaWindow)
                && Objects.equals(pa10.minPressure1, this.minPressure1)
                && Objects.equals(pa10.maxPressure1, this.maxPressure1)
                && Objects.equals(pa10.minPressure2, this.minPressure2)
                && Objects.equals(pa10.maxPressure2, this.maxPressure2)
                && Objects.equals(pa10.minTemperature, this.minTemperature)
                && Objects.equals(pa10.maxTemperature, this.maxTemperature)
                && Objects.equals(pa10.minObservableTemperature1, this.minObservableTemperature1)
                && Objects.equals(pa10.maxObservableTemperature1, this.maxObservableTemperature1)
                && Objects.equals(pa10.minObservableTemperature2, this.minObservableTemperature2)
                && Objects.equals(pa10.maxObservableTemperature2, this.maxObservableTemperature2)
                && Objects.equals(pa10.minCh0, this.minCh0)
                && Objects.equals(pa10.maxCh0, this.maxCh0);
    }

    /**
     * Serializes the fields in the table's byte layout and hands them, one char per byte, to
     * CRC16CCITT.addCRC, whose result is returned. setBytes parses the same layout. A wrong id
     * logs a warning and yields an empty array instead of throwing.
     */
    @Override
    public char[] getBytes(final int id) {
        if (id != ID) {
            LOG.warn("Invalid type for getBytes: " + id);
            return new char[0];
        }

        // The buffer holds exactly length bytes, while the puts below total 120 bytes with the
        // default 8-short serial array. A smaller length makes a put throw
        // BufferOverflowException, and a larger one leaves zero bytes at the end of the output.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(length);
        // Little-endian, so version 1 is written as bytes 0x01, 0x00; setBytes must read with the
        // same order.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(this.version);
        byteBuffer.putShort(this.length);
        byteBuffer.putFloat(this.minPressure1);
        byteBuffer.putFloat(this.maxPressure1);
        byteBuffer.putFloat(this.minPressure2);
        byteBuffer.putFloat(this.maxPressure2);
        byteBuffer.putFloat(this.minTemperature);
        byteBuffer.putFloat(this.maxTemperature);
        byteBuffer.putFloat(this.minObservableTemperature1);
        byteBuffer.putFloat(this.maxObservableTemperature1);
        byteBuffer.putFloat(this.minObservableTemperature2);
        byteBuffer.putFloat(this.maxObservableTemperature2);
        byteBuffer.putFloat(this.minCh0);
        byteBuffer.putFloat(this.maxCh0);
        byteBuffer.putShort(this.uartSettings);
        byteBuffer.putShort(this.filterFactorySettings);
        byteBuffer.putShort(this.serialNumberHighBytes);
        byteBuffer.putShort(this.serialNumberLowBytes);
        byteBuffer.putShort(this.activePressureChannels);
        byteBuffer.putShort(this.activeTemperatureChannels);
        byteBuffer.putShort(this.configurationCh0);
        byteBuffer.putShort(this.temperatureMeasurementIntervalSeconds);
        byteBuffer.putShort(this.lowPassFilterPressure);
        byteBuffer.putShort(this.pressureMode);
        byteBuffer.putShort(this.filterControl);
        byteBuffer.putShort(this.dacControl);
        byteBuffer.putShort(this.deviceStatus);
        byteBuffer.putShort(this.deviceAddress);
        byteBuffer.putShort(this.classGroup);
        byteBuffer.putShort(this.yearWeek);
        byteBuffer.putShort(this.conductivityPower);
        byteBuffer.putShort(this.conductivityRange);
        byteBuffer.putShort(this.conductivityTemperatureCompensationCoefficient);
        byteBuffer.putShort(this.minInterframeTimeAt9600);
        byteBuffer.putShort(this.minInterframeTimeAt115200);
        byteBuffer.putShort(this.samplesPerSecond);
        byteBuffer.putShort(this.autoSleepMode);
        byteBuffer.putShort(this.sleepTimeout);
        byteBuffer.putShort(this.startLatencyMillis);
        byteBuffer.putShort(this.smaWindow);


        // Writes the serial shorts last, in array order, two bytes each.
        for (final short s : segmentedSerialNumber) {
            byteBuffer.putShort(s);
        }

        // rewind moves the position back to 0 so the decoder reads the whole buffer from the first
        // byte.
        byteBuffer.rewind();
        // ISO-8859-1 maps each byte 0x00-0xFF to the char with the same value, so the char array
        // carries the raw bytes; for example, byte 0xC8 becomes char 200, and the encode in
        // setBytes turns it back into the same byte.
        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(byteBuffer).array());
    }

    @Override
    public int getId() {
        return ID;
    }

    /**
     * Hashes the same fields equals compares. Floats are boxed, so NaN hashes consistently with
     * Float.equals, and the serial array enters as its content hash, so equal arrays give equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(version,
            length,
            uartSettings,
            filterFactorySettings,
            serialNumberHighBytes,
            serialNumberLowBytes,
            activePressureChannels,
            activeTemperatureChannels,
            configurationCh0,
            temperatureMeasurementIntervalSeconds,
            lowPassFilterPressure,
            pressureMode,
            filterControl,
            dacControl,
            deviceStatus,
            deviceAddress,
            classGroup,
            yearWeek,
            conductivityPower,
            conductivityRange,
            conductivityTemperatureCompensationCoefficient,
            minInterframeTimeAt9600,
            minInterframeTimeAt115200,
            samplesPerSecond,
            Arrays.hashCode(segmentedSerialNumber),
            autoSleepMode,
            sleepTimeout,
            startLatencyMillis,
            smaWindow,
            minPressure1,
            maxPressure1,
            minPressure2,
            maxPressure2,
            minTemperature,
            maxTemperature,
            minObservableTemperature1,
            maxObservableTemperature1,
            minObservableTemperature2,
            maxObservableTemperature2,
            minCh0,
            maxCh0);
    }

    /**
     * Replaces every field from map entries keyed by the names toJsonNode writes, and a missing
     * key takes the default shown in the call. The overload is chosen by the default's static
     * type: a short literal reaches the Short version, a float the Float version, and the empty
     * string the Object version. A key present with a null value does not get the default, since
     * getOrDefault falls back only for absent keys.
     */
    @Override
    public void set(final Map<String, Object> map) {
        this.version = safeGetOrDefault(map, "version", (short) 0);
        // 0x78 is 120, the table size in bytes.
        this.length = safeGetOrDefault(map, "length", (short) 0x78);
        this.minPressure1 = safeGetOrDefault(map, "min_p1", 0f);
        // This fallback of 1f differs from the 0f the no-argument constructor leaves, so calling
        // set without a max_p1 key changes maxPressure1.
        this.maxPressure1 = safeGetOrDefault(map, "max_p1", 1f);
        this.minPressure2 = safeGetOrDefault(map, "min_p2", Float.NaN);
        this.maxPressure2 = safeGetOrDefault(map, "max_p2", Float.NaN);
        this.minTemperature = safeGetOrDefault(map, "min_temp", Float.NaN);
        this.maxTemperature = safeGetOrDefault(map, "max_temp", Float.NaN);
        this.minObservableTemperature1 = safeGetOrDefault(map, "min_tobs1", -5f);
        this.maxObservableTemperature1 = safeGetOrDefault(map, "max_tobs1", 35f);
        this.minObservableTemperature2 = safeGetOrDefault(map, "min_tobs2", Float.NaN);
        this.maxObservableTemperature2 = safeGetOrDefault(map, "max_tobs2", Float.NaN);
        this.minCh0 = safeGetOrDefault(map, "min_ch0", 0f);
        this.maxCh0 = safeGetOrDefault(map, "max_ch0", 0f);
        this.uartSettings = safeGetOrDefault(map, "uart", (short) 1);
        this.filterFactorySettings = safeGetOrDefault(map, "filter", (short) 1);
        this.serialNumberHighBytes = safeGetOrDefault(map, "snh", (short) 0);
        this.serialNumberLowBytes = safeGetOrDefault(map, "snl", (short) 0);
        this.activePressureChannels = safeGetOrDefault(map, "cfg_p", (short) 1);
        this.activeTemperatureChannels = safeGetOrDefault(map, "cfg_t", (short) 1);
        this.configurationCh0 = safeGetOrDefault(map, "cfg_ch0", (short) 0);
        this.temperatureMeasurementIntervalSeconds = safeGetOrDefault(map, "cnt_t", (short) 1);
        this.lowPassFilterPressure = safeGetOrDefault(map, "lp_filt", (short) 0);
        this.pressureMode = safeGetOrDefault(map, "p_mode", (short) 0);
        this.filterControl = safeGetOrDefault(map, "filt_ctrl", (short) 0);
        this.dacControl = safeGetOrDefault(map, "dac_ctrl", (short) 0);
        this.deviceStatus = safeGetOrDefault(map, "status", (short) 0);
        this.deviceAddress = safeGetOrDefault(map, "dev_addr", (short) 0);
        this.classGroup = safeGetOrDefault(map, "class_group", (short) 0);
        this.yearWeek = safeGetOrDefault(map, "yearWeek", (short) 0);
        this.conductivityPower = safeGetOrDefault(map, "con_on", (short) 0);
        this.conductivityRange = safeGetOrDefault(map, "con_range", (short) 0);
        this.conductivityTemperatureCompensationCoefficient = safeGetOrDefault(map, "con_temp_coeff", (short) 0);
        this.minInterframeTimeAt9600 = safeGetOrDefault(map, "modbus_if_to_9600", (short) 0);
        this.minInterframeTimeAt115200 = safeGetOrDefault(map, "modbus_if_to_115200", (short) 0);
        this.samplesPerSecond = safeGetOrDefault(map, "sps", (short) 0);
        this.autoSleepMode = safeGetOrDefault(map, "auto_sleep_mode", (short) 128);
        this.sleepTimeout = safeGetOrDefault(map, "sleep_mode_go_back", (short) 500);
        this.startLatencyMillis = safeGetOrDefault(map, "startup_settle_time", (short) 15);
        this.smaWindow = safeGetOrDefault(map, "sma_window", (short) 256);
        // A non-String serial_no value throws ClassCastException. The array returned by
        // ArrayUtils.hexStringToShortArray replaces the field, and its length then sets how many
        // shorts getBytes writes and setBytes reads.
        this.segmentedSerialNumber = ArrayUtils.hexStringToShortArray((String) safeGetOrDefault(map, "serial_no", ""));
    }

    /**
     * Parses a char array in getBytes's layout, one char per byte. A wrong id or a failed
     * CRC16CCITT.hasValidCRC check returns quietly with every field unchanged, so callers cannot
     * tell from this method whether the table was applied.
     */
    @Override
    public void setBytes(final char[] bytes, final int id) {
        if (id != ID) {
            return;
        }

        if (!CRC16CCITT.hasValidCRC(bytes)) {
            return;
        }

        // ISO-8859-1 turns each char 0-255 back into the byte with the same value; a char above
        // 255 cannot be mapped and is encoded as the charset's replacement byte.
        final ByteBuffer byteBuffer = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(bytes));
        // The read order must match getBytes. Reading stops after the serial array, so any chars
        // beyond it are not parsed, and the length field just read does not bound the reads. Input
        // too short for the layout makes a get throw BufferUnderflowException after the fields
        // before it have already been overwritten.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.version = byteBuffer.getShort();
        this.length = byteBuffer.getShort();
        this.minPressure1 = byteBuffer.getFloat();
        this.maxPressure1 = byteBuffer.getFloat();
        this.minPressure2 = byteBuffer.getFloat();
        this.maxPressure2 = byteBuffer.getFloat();
        this.minTemperature = byteBuffer.getFloat();
        this.maxTemperature = byteBuffer.getFloat();
        this.minObservableTemperature1 = byteBuffer.getFloat();
        this.maxObservableTemperature1 = byteBuffer.getFloat();
        this.minObservableTemperature2 = byteBuffer.getFloat();
        this.maxObservableTemperature2 = byteBuffer.getFloat();
        this.minCh0 = byteBuffer.getFloat();
        this.maxCh0 = byteBuffer.getFloat();
        this.uartSettings = byteBuffer.getShort();
        this.filterFactorySettings = byteBuffer.getShort();
        this.serialNumberHighBytes = byteBuffer.getShort();
        this.serialNumberLowBytes = byteBuffer.getShort();
        this.activePressureChannels = byteBuffer.getShort();
        this.activeTemperatureChannels = byteBuffer.getShort();
        this.configurationCh0 = byteBuffer.getShort();
        this.temperatureMeasurementIntervalSeconds = byteBuffer.getShort();
        this.lowPassFilterPressure = byteBuffer.getShort();
        this.pressureMode = byteBuffer.getShort();
        this.filterControl = byteBuffer.getShort();
        this.dacControl = byteBuffer.getShort();
        this.deviceStatus = byteBuffer.getShort();
        this.deviceAddress = byteBuffer.getShort();
        this.classGroup = byteBuffer.getShort();
        this.yearWeek = byteBuffer.getShort();
        this.conductivityPower = byteBuffer.getShort();
        this.conductivityRange = byteBuffer.getShort();
        this.conductivityTemperatureCompensationCoefficient = byteBuffer.getShort();
        this.minInterframeTimeAt9600 = byteBuffer.getShort();
        this.minInterframeTimeAt115200 = byteBuffer.getShort();
        this.samplesPerSecond = byteBuffer.getShort();
        this.autoSleepMode = byteBuffer.getShort();
        this.sleepTimeout = byteBuffer.getShort();
        this.startLatencyMillis = byteBuffer.getShort();
        this.smaWindow = byteBuffer.getShort();

        // Fills the existing array in place, reading as many shorts as it already holds (8 by
        // default).
        for (int i = 0; i < segmentedSerialNumber.length; i++) {
            segmentedSerialNumber[i] = byteBuffer.getShort();
        }
    }

    /**
     * Writes every field under the same keys set reads, with shorts and floats as numeric nodes
     * and NaN limits kept as NaN float values. The serial array is written as the string from
     * ArrayUtils.shortArrayToHexString.
     */
    @Override
    public JsonNode toJsonNode() {
        final ObjectNode obj = MAPPER.createObjectNode();
        obj.put("version", this.version);
        obj.put("length", this.length);
        obj.put("min_p1", this.minPressure1);
        obj.put("max_p1", this.maxPressure1);
        obj.put("min_p2", this.minPressure2);
        obj.put("max_p2", this.maxPressure2);
        obj.put("min_temp", this.minTemperature);
        obj.put("max_temp", this.maxTemperature);
        obj.put("min_tobs1", this.minObservableTemperature1);
        obj.put("max_tobs1", this.maxObservableTemperature1);
        obj.put("min_tobs2", this.minObservableTemperature2);
        obj.put("max_tobs2", this.maxObservableTemperature2);
        obj.put("min_ch0", this.minCh0);
        obj.put("max_ch0", this.maxCh0);
        obj.put("uart", this.uartSettings);
        obj.put("filter", this.filterFactorySettings);
        obj.put("snh", this.serialNumberHighBytes);
        obj.put("snl", this.serialNumberLowBytes);
        obj.put("cfg_p", this.activePressureChannels);
        obj.put("cfg_t", this.activeTemperatureChannels);
        obj.put("cfg_ch0", this.configurationCh0);
        obj.put("cnt_t", this.temperatureMeasurementIntervalSeconds);
        obj.put("lp_filt", this.lowPassFilterPressure);
        obj.put("p_mode", this.pressureMode);
        obj.put("filt_ctrl", this.filterControl);
        obj.put("dac_ctrl", this.dacControl);
        obj.put("status", this.deviceStatus);
        obj.put("dev_addr", this.deviceAddress);
        obj.put("class_group", this.classGroup);
        obj.put("yearWeek", this.yearWeek);
        obj.put("con_on", this.conductivityPower);
        obj.put("con_range", this.conductivityRange);
        obj.put("con_temp_coeff", this.conductivityTemperatureCompensationCoefficient);
        obj.put("modbus_if_to_9600", this.minInterframeTimeAt9600);
        obj.put("modbus_if_to_115200", this.minInterframeTimeAt115200);
        obj.put("sps", this.samplesPerSecond);
        obj.put("auto_sleep_mode", this.autoSleepMode);
        obj.put("sleep_mode_go_back", this.sleepTimeout);
        obj.put("startup_settle_time", this.startLatencyMillis);
        obj.put("sma_window", this.smaWindow);
        obj.put("serial_no", ArrayUtils.shortArrayToHexString(this.segmentedSerialNumber));
        return obj;
    }

    /**
     * Builds a multi-line dump for reading, with one padded label per field under a header naming
     * table 26. Some labels are map keys and some are field names.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("---- Table ").append(ID).append(" ----").append("\n");
        sb.append("Version                   : ").append(this.version).append("\n");
        sb.append("Table length              : ").append(this.length).append("\n");
        sb.append("minPressure1              : ").append(this.minPressure1).append("\n");
        sb.append("maxPressure1              : ").append(this.maxPressure1).append("\n");
        sb.append("minPressure2              : ").append(this.minPressure2).append("\n");
        sb.append("maxPressure2              : ").append(this.maxPressure2).append("\n");
        sb.append("minTemperature            : ").append(this.minTemperature).append("\n");
        sb.append("maxTemperature            : ").append(this.maxTemperature).append("\n");
        sb.append("minObservableTemperature1 : ").append(this.minObservableTemperature1).append("\n");
        sb.append("maxObservableTemperature1 : ").append(this.maxObservableTemperature1).append("\n");
        sb.append("minObservableTemperature2 : ").append(this.minObservableTemperature2).append("\n");
        sb.append("maxObservableTemperature2 : ").append(this.maxObservableTemperature2).append("\n");
        sb.append("minCh0                    : ").append(this.minCh0).append("\n");
        sb.append("maxCh0                    : ").append(this.maxCh0).append("\n");
        sb.append("uart                      : ").append(this.uartSettings).append("\n");
        sb.append("filter                    : ").append(this.filterFactorySettings).append("\n");
        sb.append("snh                       : ").append(this.serialNumberHighBytes).append("\n");
        sb.append("snl                       : ").append(this.serialNumberLowBytes).append("\n");
        sb.append("configurationPressure     : ").append(this.activePressureChannels).append("\n");
        sb.append("configurationTemperature  : ").append(this.activeTemperatureChannels).append("\n");
        sb.append("configurationCh0          : ").append(this.configurationCh0).append("\n");
        sb.append("cnt_t                     : ").append(this.temperatureMeasurementIntervalSeconds).append("\n");
        sb.append("lp_filt                   : ").append(this.lowPassFilterPressure).append("\n");
        sb.append("pressureMode              : ").append(this.pressureMode).append("\n");
        sb.append("filterControl             : ").append(this.filterControl).append("\n");
        sb.append("dacControl                : ").append(this.dacControl).append("\n");
        sb.append("status                    : ").append(this.deviceStatus).append("\n");
        sb.append("devAddr                   : ").append(this.deviceAddress).append("\n");
        sb.append("classGroup                : ").append(this.classGroup).append("\n");
        sb.append("yearWeek                  : ").append(this.yearWeek).append("\n");
        sb.append("con_on                    : ").append(this.conductivityPower).append("\n");
        sb.append("con_range                 : ").append(this.conductivityRange).append("\n");
        sb.append("con_temp_coeff            : ").append(this.conductivityTemperatureCompensationCoefficient).append(
            "\n");
        sb.append("modbus9600                : ").append(this.minInterframeTimeAt9600).append("\n");
        sb.append("modbus115200              : ").append(this.minInterframeTimeAt115200).append("\n");
        sb.append("sps                       : ").append(this.samplesPerSecond).append("\n");
        sb.append("autoSleepMode             : ").append(this.autoSleepMode).append("\n");
        sb.append("sleepTimeout              : ").append(this.sleepTimeout).append("\n");
        sb.append("startLatencyMillis        : ").append(this.startLatencyMillis).append("\n");
        sb.append("smaWindow                 : ").append(this.smaWindow).append("\n");
        sb.append("serialNumbers             : ");

        // Each short is appended in decimal with no separator between values, so the array {1, 23}
        // prints as 123.
        for (final short s : this.segmentedSerialNumber) {
            sb.append(s);
        }

        sb.append("\n");
        return sb.toString();
    }

    /**
     * Reads a float entry. Defaults other than NaN go through BigDecimal, which accepts any value
     * whose string form parses as a number; for example, Integer 5 becomes 5.0f and Double 2.5
     * becomes 2.5f.
     */
    private float safeGetOrDefault(final Map<String, Object> map, final String key, final Float defaultValue) {
        // NaN defaults skip BigDecimal because its constructor rejects the string "NaN", which
        // would make every absent NaN-default key throw NumberFormatException.
        if (Float.isNaN(defaultValue)) {
            final Object valueObject = map.getOrDefault(key, defaultValue);

            if (valueObject instanceof Double) {
                return ((Double) valueObject).floatValue();
            }

            // A Double value is narrowed above. Any other value is cast to Float and unboxed, so
            // an Integer here throws ClassCastException and a null value throws
            // NullPointerException, while the absent-key NaN default passes straight through.
            return (float) valueObject;
        }

        // A present but non-numeric or null value gives a string BigDecimal cannot parse and
        // throws NumberFormatException; a NaN Double also fails here because its string is "NaN".
        return new BigDecimal(String.valueOf(map.getOrDefault(key, defaultValue))).floatValue();
    }

    /**
     * Returns the raw map value, or the default for an absent key, without any conversion; set
     * uses it only for serial_no.
     */
    private Object safeGetOrDefault(final Map<String, Object> map, final String key, final Object defaultValue) {
        return map.getOrDefault(key, defaultValue);
    }

    /**
     * Converts through the value's string form, so an Integer, Long, Double or numeric String all
     * work. BigDecimal.shortValue drops any fraction and keeps the low 16 bits: 3.9 gives 3, and
     * 40000 gives -25536. A null value becomes the string "null" and throws NumberFormatException.
     */
    private short safeGetOrDefault(final Map<String, Object> map, final String key, final Short defaultValue) {
        return new BigDecimal(String.valueOf(map.getOrDefault(key, defaultValue))).shortValue();
    }
}
