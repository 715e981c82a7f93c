package com.jalrivio.ruskin.data.logger2.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation.RangingMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Factory gain (ranging) table of a voltage front-end module, configuration table ID 4. It is
 * serialized as a 64-byte little-endian block with a CRC appended: a 12-byte header (2-byte
 * switching delay, 1-byte number of gains in use, 1-byte ranging mode, 4-byte minimum and maximum
 * A2D values) followed by four 13-byte gain entries (1-byte control bits, 4-byte float nominal
 * gain, 4-byte increase and decrease gain thresholds as A2D values).
 */
public class RangingTable implements Configuration {

    public static final int ID = 4;

    /**
     * 12 header bytes plus 4 entries of 13 bytes is exactly 64, so the block has no padding.
     */
    private static final int TABLE_SIZE = 64;
    private static final int GAIN_ENTRIES = 4;
    /** A2D values are the analog values scaled by 2^30. */
    private static final double A2D_SCALE = Math.pow(2, 30);
    private static final int DEFAULT_DELAY = 300;
    private static final float[] DEFAULT_GAINS = { 1.0f, 10.0f, 100.0f, 1000.0f };
    private static final float DEFAULT_INCREASE_PERCENT = 9;
    private static final float DEFAULT_DECREASE_PERCENT = 95;
    /** Defaults of L2FEGainTable, so that a new table and its gains share one range. */
    private static final float DEFAULT_MINIMUM = .732678f;
    private static final float DEFAULT_MAXIMUM = .192567f;

    /**
     * A no-arg table is non-switching with one unity gain whose control byte and thresholds are
     * left at the gain's own defaults.
     */
    private RangingMode rangingMode = RangingMode.NON_SWITCHING;
    private int delay = DEFAULT_DELAY;
    private float minimumValue = DEFAULT_MINIMUM;
    private float maximumValue = DEFAULT_MAXIMUM;
    private L2FEGainTable[] availableGains = new L2FEGainTable[] { new L2FEGainTable(1.0f) };

    public RangingTable() {
    }

    /**
     * A table with the default gains (x1, x10, x100, x1000) for a channel that can range, or a
     * single unity gain for one that cannot.
     */
    public RangingTable(boolean capableRanging) {
        // When capableRanging is false the field defaults are kept.
        if (capableRanging) {
            rangingMode = RangingMode.AUTOMATIC;
            availableGains = new L2FEGainTable[DEFAULT_GAINS.length];
            for (int i = 0; i < DEFAULT_GAINS.length; i++) {
                // Each default gain's control byte is its position, 0 to 3.
                availableGains[i] = newGain(DEFAULT_GAINS[i], i, DEFAULT_INCREASE_PERCENT, DEFAULT_DECREASE_PERCENT);
            }
        }
    }

    /**
     * The gain takes the table's current range, so the range must already be set; in the
     * constructor it still holds the defaults.
     */
    private L2FEGainTable newGain(float nominal, int control, float increasePercent, float decreasePercent) {
        L2FEGainTable gain = new L2FEGainTable(nominal);
        gain.setMinimumValue(minimumValue);
        gain.setMaximumValue(maximumValue);
        gain.setControlByte(control);
        gain.setIncreaseGainThresholdPercent(increasePercent);
        gain.setDecreaseGainThresholdPercent(decreasePercent);
        return gain;
    }

    @Override
    public RangingTable copy() {
        RangingTable table = new RangingTable();
        table.rangingMode = rangingMode;
        table.delay = delay;
        table.minimumValue = minimumValue;
        table.maximumValue = maximumValue;
        // Gains are cloned so that editing the copy's gains leaves this table's gains untouched.
        table.availableGains = new L2FEGainTable[availableGains.length];
        for (int i = 0; i < availableGains.length; i++) {
            try {
                table.availableGains[i] = (L2FEGainTable) availableGains[i].clone();
            } catch (CloneNotSupportedException e) {
                // clone is declared to throw a checked exception; it is rethrown unchecked here.
                throw new IllegalStateException(e);
            }
        }
        return table;
    }

    @Override
    public int getId() {
        return ID;
    }

    public RangingMode getRangingMode() {
        return rangingMode;
    }

    public void setRangingMode(RangingMode rangingMode) {
        this.rangingMode = rangingMode;
    }

    public boolean isNonSwitching() {
        return rangingMode == RangingMode.NON_SWITCHING;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public float getMinimumValue() {
        return minimumValue;
    }

    /**
     * Sets the minimum of the range for the table and each of its gains.
     */
    public void setMinimumValue(float minimumValue) {
        // Keeps every gain's range equal to the table's; assigning the field alone would let them
        // differ.
        this.minimumValue = minimumValue;
        for (L2FEGainTable gain : availableGains) {
            gain.setMinimumValue(minimumValue);
        }
    }

    public float getMaximumValue() {
        return maximumValue;
    }

    /**
     * Sets the maximum of the range for the table and each of its gains.
     */
    public void setMaximumValue(float maximumValue) {
        this.maximumValue = maximumValue;
        for (L2FEGainTable gain : availableGains) {
            gain.setMaximumValue(maximumValue);
        }
    }

    public int getMinimumA2DValue() {
        return (int) (minimumValue * A2D_SCALE);
    }

    public int getMaximumA2DValue() {
        return (int) (maximumValue * A2D_SCALE);
    }

    public L2FEGainTable[] getAvailableGains() {
        // Only the array is copied. Callers cannot swap entries, but they share the gain objects.
        return availableGains.clone();
    }

    public void setAvailableGains(L2FEGainTable[] availableGains) {
        // The caller's later changes to its array do not reach this table.
        this.availableGains = availableGains.clone();
    }

    /**
     * Applies the keys "mode", "delay", "min" and "max" of a configuration map; other keys are
     * ignored.
     */
    @Override
    public void set(Map<String, Object> map) {
        if (map.get("mode") != null) {
            // Any non-null value is converted with toString. The other keys must be Numbers, so a
            // delay given as the string "300" is ignored.
            rangingMode = RangingMode.getModeFromString(map.get("mode").toString());
        }
        if (map.get("delay") instanceof Number number) {
            delay = number.intValue();
        }
        if (map.get("min") instanceof Number number) {
            // Goes through the setter so the gains follow the new range.
            setMinimumValue(number.floatValue());
        }
        if (map.get("max") instanceof Number number) {
            setMaximumValue(number.floatValue());
        }
    }

    @Override
    public char[] getBytes(int version) {
        ByteBuffer b = ByteBuffer.allocate(TABLE_SIZE);
        b.order(ByteOrder.LITTLE_ENDIAN);
        // Only 16 bits are kept and setBytes reads them back unsigned, so delays above 65535 wrap.
        b.putShort((short) delay);
        // At most four gains are written; any beyond four are not stored.
        b.put((byte) Math.min(availableGains.length, GAIN_ENTRIES));
        // Stored as the ordinal, so reordering RangingMode constants changes the stored byte.
        b.put((byte) rangingMode.ordinal());
        b.putInt(getMinimumA2DValue());
        b.putInt(getMaximumA2DValue());
        for (int i = 0; i < GAIN_ENTRIES; i++) {
            if (i < availableGains.length) {
                L2FEGainTable gain = availableGains[i];
                b.put((byte) gain.getControlByte());
                b.putFloat(gain.getNominalGain());
                // Only the threshold A2D values are stored, not the percentages.
                b.putInt(gain.getIncreaseGainThresholdValue());
                b.putInt(gain.getDecreaseGainThresholdValue());
            } else {
                // unused entries are erased flash
                for (int j = 0; j < 13; j++) {
                    b.put((byte) 0xFF);
                }
            }
        }
        // After 64 puts the position is at the limit; without the rewind the decode would read
        // nothing.
        b.rewind();
        // ISO-8859-1 maps each byte 0-255 to the char of equal value, so the char array carries
        // the bytes unchanged. The CRC makes it 66 chars.
        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
    }

    /**
     * Reads a table written by {@link #getBytes(int)}.
     *
     * @throws IllegalArgumentException when the data is too short or its CRC is wrong
     */
    @Override
    public void setBytes(char[] data, int version) {
        // 64 table bytes plus the 2-byte CRC.
        if (data == null || data.length < TABLE_SIZE + 2) {
            throw new IllegalArgumentException("Ranging table too short");
        }
        // Both checks run before any field changes, so a rejected table leaves this object as it
        // was.
        if (!CRC16CCITT.hasValidCRC(data)) {
            throw new IllegalArgumentException("Ranging table contains invalid CRC");
        }
        ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(data));
        b.order(ByteOrder.LITTLE_ENDIAN);
        delay = Short.toUnsignedInt(b.getShort());
        // Counts above four are clamped to the four entries the block holds.
        int gainsInUse = Math.min(Byte.toUnsignedInt(b.get()), GAIN_ENTRIES);
        int mode = Byte.toUnsignedInt(b.get());
        // An out-of-range mode byte, such as erased 0xFF, becomes MANUAL.
        rangingMode = mode < RangingMode.values().length ? RangingMode.values()[mode] : RangingMode.MANUAL;
        // Inverse of getMinimumA2DValue: 536870912 reads back as 0.5.
        minimumValue = (float) (b.getInt() / A2D_SCALE);
        maximumValue = (float) (b.getInt() / A2D_SCALE);
        // A count of zero gives an empty gain array.
        availableGains = new L2FEGainTable[gainsInUse];
        for (int i = 0; i < gainsInUse; i++) {
            int control = Byte.toUnsignedInt(b.get());
            L2FEGainTable gain = new L2FEGainTable(b.getFloat());
            gain.setMinimumValue(minimumValue);
            gain.setMaximumValue(maximumValue);
            gain.setControlByte(control);
            gain.setIncreaseGainThresholdValue(b.getInt());
            gain.setDecreaseGainThresholdValue(b.getInt());
            availableGains[i] = gain;
        }
    }

    @Override
    public JsonNode toJsonNode() {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("id", ID);
        // "mode", "delay", "min" and "max" use the keys set() reads, so set() restores those four
        // but not the gains.
        node.put("mode", rangingMode.getName());
        node.put("delay", delay);
        node.put("min", minimumValue);
        node.put("max", maximumValue);
        node.put("minA2D", getMinimumA2DValue());
        node.put("maxA2D", getMaximumA2DValue());
        ArrayNode gains = node.putArray("gain");
        for (L2FEGainTable gain : availableGains) {
            ObjectNode gainNode = gains.addObject();
            gainNode.put("value", gain.getNominalGain());
            // Binary text without leading zeros; control 2 becomes "10".
            gainNode.put("control", Integer.toBinaryString(gain.getControlByte()));
            gainNode.put("increasePercent", gain.getIncreaseGainThresholdPercent());
            gainNode.put("decreasePercent", gain.getDecreaseGainThresholdPercent());
        }
        return node;
    }

    /**
     * The form read back by VoltageConfigurationParser ("Factory gain config").
     */
    @Override
    public JsonNode toJsonNodeV2() {
        // Identical to toJsonNode except that the "id" key is removed.
        ObjectNode node = (ObjectNode) toJsonNode();
        node.remove("id");
        return node;
    }
}
