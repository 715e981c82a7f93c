/*
 * Holds a gain switching configuration: a switching delay, a gain count, a format value, the A2D
 * zero and full-scale values, and an array of FEGain entries (four by default). getBytes and
 * setBytes convert it to and from a fixed 64-byte little-endian record that is carried as one char
 * per byte, and getBytes passes its result through CRC16CCITT.addCRC. set fills it from a
 * parameter map, and the two JSON methods emit lower-case or camel-case keys. The A2D zero and
 * full-scale values are also stored in each FEGain, so the argument constructor, clone, setBytes
 * and the two A2D setters push them into every entry.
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
import java.util.Map;
import java.util.Objects;

public class OpticalFactoryGainSwitchingConfigurationTable implements Configuration {
    /**
     * One shared mapper is used only as a node factory by toJsonNode and toJsonNodeV2.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Record length is a 12-byte header (2 + 1 + 1 + 4 + 4) plus four 13-byte gain blocks: 12 + 4
     * × 13 = 64.
     */
    private static final int TABLE_SIZE = 64;
    private static final String NEWLINE = "\n";

    public static final int ID = 4;

    private int gainSwitchingDelay;
    private int gainsInUse;
    private float gainValueFormat;
    private int a2dZeroValue;
    private int a2DFullScaleValue;
    /**
     * getBytes, setBytes, set and toString call a method on every slot, so a null slot makes them
     * throw a NullPointerException.
     */
    private FEGain[] feGains = new FEGain[4];

    /**
     * Starts from the fillDefault values, so all four FEGain slots hold entries.
     */
    public OpticalFactoryGainSwitchingConfigurationTable() {
        fillDefault();
    }

    public OpticalFactoryGainSwitchingConfigurationTable(int gainSwtichingDelay, int gainsInUse, float gainValueFormat,
            int a2dZeroValue, int a2dFullScaleValue, FEGain[] feGains) {
        super();

        this.gainSwitchingDelay = gainSwtichingDelay;
        this.gainsInUse = gainsInUse;
        this.gainValueFormat = gainValueFormat;
        this.a2dZeroValue = a2dZeroValue;
        this.a2DFullScaleValue = a2dFullScaleValue;
        // The caller's array is stored as is, not copied, so later changes to that array show
        // through this table.
        this.feGains = feGains;

        // Each entry is given this table's A2D values so they match the header; a null element
        // here throws.
        Arrays.asList(this.feGains).stream().forEach(g -> {
            g.setA2DZeroValue(a2dZeroValue);
            g.setA2DFullScaleValue(a2dFullScaleValue);
        });
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own feGains array and FEGain objects, each with the same index and
        // values and this table's A2D zero and full-scale values.
        OpticalFactoryGainSwitchingConfigurationTable clonedTable = (OpticalFactoryGainSwitchingConfigurationTable) super.clone();
        // super.clone copies only the array reference, so the array is cloned first and then each
        // slot is replaced with a new FEGain; null slots stay null.
        clonedTable.feGains = feGains.clone();
        for (int i = 0; i < feGains.length; i++) {
            FEGain g = feGains[i];
            if (g != null) {
                // Only the index, control bits, nominal gain and both thresholds pass through the
                // constructor; the A2D values are set just after.
                clonedTable.feGains[i] = new FEGain(i, g.getControlBits(), g.getNominalGainValue(), g.getThresholdDown(), g.getThresholdUp());
                clonedTable.feGains[i].setA2DZeroValue(a2dZeroValue);
                clonedTable.feGains[i].setA2DFullScaleValue(a2DFullScaleValue);
            }
        }
        return clonedTable;
    }

    @Override
    public OpticalFactoryGainSwitchingConfigurationTable copy() {
        try {
            return (OpticalFactoryGainSwitchingConfigurationTable) this.clone();
        } catch (CloneNotSupportedException e) {
            // The checked exception is wrapped so that callers of copy need no try block.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        // The exact class is compared before the cast, so an instance of a subclass is never equal
        // to an instance of this class.
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        OpticalFactoryGainSwitchingConfigurationTable other = (OpticalFactoryGainSwitchingConfigurationTable) obj;
        // Equality compares every field that hashCode uses.
        if (this.gainSwitchingDelay == other.gainSwitchingDelay && this.gainsInUse == other.gainsInUse
                && Float.compare(this.gainValueFormat, other.gainValueFormat) == 0
                && this.a2dZeroValue == other.a2dZeroValue && this.a2DFullScaleValue == other.a2DFullScaleValue
                && Arrays.equals(this.feGains, other.feGains)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets the header fields and replaces every slot with a new FEGain built from its index and
     * the new A2D values, zero = 2^23 = 8388608 and full scale = 2^24 = 16777216.
     */
    public void fillDefault() {
        gainSwitchingDelay = 300;
        gainsInUse = 4;
        gainValueFormat = 0;
        a2dZeroValue = (int) Math.pow(2, 23);
        a2DFullScaleValue = (int) Math.pow(2, 24);

        // Uses the current array length, so an array set through the constructor or setFeGains
        // keeps its size here.
        for (int i = 0; i < feGains.length; i++) {
            feGains[i] = new FEGain(i, a2dZeroValue, a2DFullScaleValue);
        }
    }

    public int getA2DFullScaleValue() {
        return a2DFullScaleValue;
    }

    public int getA2dZeroValue() {
        return a2dZeroValue;
    }

    /**
     * moduleType is not used; the layout is fixed.
     */
    @Override
    public char[] getBytes(int moduleType) {
        ByteBuffer b = ByteBuffer.allocate(TABLE_SIZE);
        b.order(ByteOrder.LITTLE_ENDIAN);

        // Narrowing casts keep only the low bits: a delay of 70000 is written as 70000 − 65536 =
        // 4464, and gainValueFormat is cut to its integer part before the byte cast, so 2.7
        // becomes 2.
        b.putShort((short) gainSwitchingDelay);
        b.put((byte) gainsInUse);
        b.put((byte) gainValueFormat);
        b.putInt(a2dZeroValue);
        b.putInt(a2DFullScaleValue);

        for (FEGain feGain : feGains) {
            b.put(feGain.getBytes());
        }

        // The position is reset so that decode reads all 64 bytes; ISO-8859-1 maps each byte to
        // one char with a value from 0 to 255.
        b.rewind();
        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
    }

    /**
     * Returns the live array, so edits to its entries change this table.
     */
    public FEGain[] getFeGains() {
        return feGains;
    }

    public int getGainsInUse() {
        return gainsInUse;
    }

    public int getGainSwitchingDelay() {
        return gainSwitchingDelay;
    }

    public float getGainValueFormat() {
        return gainValueFormat;
    }

    @Override
    public int getId() {
        return ID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(gainSwitchingDelay, gainsInUse, gainValueFormat, a2dZeroValue, a2DFullScaleValue,
                Arrays.hashCode(feGains));
    }

    @Override
    public void set(Map<String, Object> parameters) {
        // Keys are lower-case. The int casts unbox, so values under these keys must be Integer
        // objects or a ClassCastException follows, while gainvalueformat accepts any Number.
        // Missing keys take the fillDefault values.
        setGainSwitchingDelay((int) parameters.getOrDefault("gainswitchingdelay", 300));
        setGainsInUse((int) parameters.getOrDefault("gainsinuse", 4));
        setGainValueFormat(((Number) parameters.getOrDefault("gainvalueformat", 0)).floatValue());
        // Going through the A2D setters pushes the values into every entry before each entry reads
        // the same map.
        setA2dZeroValue((int) parameters.getOrDefault("a2dzerovalue", ((int) Math.pow(2, 23))));
        setA2DFullScaleValue((int) parameters.getOrDefault("a2dfullscalevalue", (int) Math.pow(2, 24)));

        for (FEGain feGain : feGains) {
            // Each entry receives the whole map; which keys it reads is decided by FEGain.set.
            feGain.set(parameters);
        }
    }

    /**
     * Also updates every FEGain so the entry values stay equal to the table value; setA2dZeroValue
     * does the same for the zero value.
     */
    public void setA2DFullScaleValue(int a2dFullScaleValue) {
        this.a2DFullScaleValue = a2dFullScaleValue;
        Arrays.stream(feGains).forEach(f -> f.setA2DFullScaleValue(a2dFullScaleValue));
    }

    public void setA2dZeroValue(int a2dZeroValue) {
        this.a2dZeroValue = a2dZeroValue;
        Arrays.stream(feGains).forEach(f -> f.setA2DZeroValue(a2dZeroValue));
    }

    @Override
    public void setBytes(char[] input, int moduleType) {
        ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(input));
        b.order(ByteOrder.LITTLE_ENDIAN);

        // Read as a signed short, so a stored 0xFFFF comes back as −1. gainsInUse is read unsigned
        // (0 to 255) and the format byte is read signed.
        gainSwitchingDelay = b.getShort();
        gainsInUse = Byte.toUnsignedInt(b.get());
        gainValueFormat = b.get();
        a2dZeroValue = b.getInt();
        a2DFullScaleValue = b.getInt();

        // The A2D values are set on each entry before its 13-byte block is handed to
        // FEGain.setBytes.
        for (FEGain feGain : feGains) {
            feGain.setA2DZeroValue(a2dZeroValue);
            feGain.setA2DFullScaleValue(a2DFullScaleValue);

            byte[] gainInputBytes = new byte[13];
            b.get(gainInputBytes);

            feGain.setBytes(gainInputBytes);
        }
    }

    /**
     * Copies only the array. The FEGain objects stay shared with the caller and keep whatever A2D
     * values they already hold.
     */
    public void setFeGains(FEGain[] feGains) {
        this.feGains = feGains.clone();
    }

    public void setGainsInUse(int gainsInUse) {
        this.gainsInUse = gainsInUse;
    }

    public void setGainSwitchingDelay(int gainSwitchingDelay) {
        this.gainSwitchingDelay = gainSwitchingDelay;
    }

    public void setGainValueFormat(float gainValueFormat) {
        this.gainValueFormat = gainValueFormat;
    }

    @Override
    public JsonNode toJsonNode() {
        ObjectNode root = MAPPER.createObjectNode();

        root.put("gainswitchingdelay", gainSwitchingDelay);
        root.put("gainsinuse", gainsInUse);
        root.put("gainvalueformat", gainValueFormat);
        root.put("a2dzerovalue", a2dZeroValue);
        root.put("a2dfullscalevalue", a2DFullScaleValue);

        ArrayNode array = root.putArray("gain");

        for (FEGain feGain : feGains) {
            array.add(feGain.toJsonNode());
        }

        return root;
    }

    @Override
    public JsonNode toJsonNodeV2() {
        ObjectNode root = MAPPER.createObjectNode();

        root.put("gainSwitchingDelay", gainSwitchingDelay);
        root.put("gainsInUse", gainsInUse);
        root.put("gainValueFormat", gainValueFormat);
        root.put("a2dZeroValue", a2dZeroValue);
        root.put("a2dFullScaleValue", a2DFullScaleValue);

        ArrayNode array = root.putArray("gain");

        for (FEGain feGain : feGains) {
            array.add(feGain.toJsonNodeV2());
        }

        return root;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Gain switching delay ").append(this.gainSwitchingDelay).append(NEWLINE);
        result.append("Gains in use         ").append(this.gainsInUse).append(NEWLINE);
        result.append("Gain value format    ").append(this.gainValueFormat).append(NEWLINE);
        result.append("A2D Zero Value       ").append(this.a2dZeroValue).append(NEWLINE);
        result.append("A2D Full-scale value ").append(this.a2DFullScaleValue).append(NEWLINE);
        // Each entry's text is appended as it is, with one final newline after all of them.
        for (FEGain feGain : feGains) {
            result.append(feGain.toString());
        }
        result.append(NEWLINE);
        return result.toString();
    }

    /**
     * An array of the wrong length is ignored without any signal; otherwise entry i takes
     * nominalGains[i].
     */
    public void updateFENominalGainValues(float[] nominalGains) {
        if (nominalGains.length != feGains.length) {
            return;
        }

        for (int i = 0; i < feGains.length; i++) {
            this.feGains[i].setNominalGainValue(nominalGains[i]);
        }
    }

}
