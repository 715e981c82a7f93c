/*
 * Holds table 0x0014: a version, a flags word, a minimum voltage threshold, and a minimum episode
 * step and sampling period, the last two in milliseconds. toBytes writes these as a 20-byte
 * little-endian record with its own length after the version. The raw-data constructor reads that
 * layout back and skips the length. The same values go out as two JSON layouts and a text dump,
 * and update sets every field except the version from a flat map.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class UVDeviceSpecificConfiguration implements Configuration{

    public static final int ID = 0x0014;

    private short version = 0;
    /**
     * Defaults to 0x06, but update falls back to 0 instead when its "flags" key is absent.
     */
    private int flags = 0x06;
    private int minimumVoltageThreshold = 0x00000000; // mV
    /**
     * 0x3e8 is 1000, so both period defaults are one second.
     */
    private int minimumEpisodeStepSizeInMillis = 0x000003e8; // 1 second
    private int minimumSamplingPeriod = 0x000003e8; // 1 second

    public UVDeviceSpecificConfiguration(){}

    public UVDeviceSpecificConfiguration(char[] rawData){
        parseBytes(rawData);
    }

    /**
     * Equality is decided by comparing the fields, so it covers only the fields included in
     * hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null || (getClass() != obj.getClass())){
            return false;
        }

        final var other = (UVDeviceSpecificConfiguration) obj;
        if(version == other.version
                && flags == other.flags
                && minimumVoltageThreshold == other.minimumVoltageThreshold
                && minimumEpisodeStepSizeInMillis == other.minimumEpisodeStepSizeInMillis
                && minimumSamplingPeriod == other.minimumSamplingPeriod){
            return true;
        }

        return false;
    }

    public int getFlags(){
        return flags;
    }

    public int getMinimumEpisodeStepSizeInMillis(){
        return minimumEpisodeStepSizeInMillis;
    }

    public int getMinimumSamplingPeriod(){
        return minimumSamplingPeriod;
    }

    public int getMinimumVoltageThreshold(){
        return minimumVoltageThreshold;
    }

    @Override
    public int hashCode(){
        return Objects.hash(
            version,
            flags,
            minimumVoltageThreshold,
            minimumEpisodeStepSizeInMillis,
            minimumSamplingPeriod
        );
    }

    public void setFlags(int flags){
        this.flags = flags;
    }

    public void setMinimumEpisodeStepSizeInMillis(int minimumStepSize){
        this.minimumEpisodeStepSizeInMillis = minimumStepSize;
    }

    public void setMinimumSamplingPeriod(int minSamplingPeriod){
        this.minimumSamplingPeriod = minSamplingPeriod;
    }

    public void setMinimumVoltageThreshold(int minimumVoltage){
        this.minimumVoltageThreshold = minimumVoltage;
    }

    public char[] toBytes() {
        // calculateBinaryTableByteSize gives 2 version + 2 length + 4 × 4 ints = 20 bytes, and the
        // same number is written again as the second field.
        final var buffer = java.nio.ByteBuffer.allocate(calculateBinaryTableByteSize());
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(version);
        buffer.putShort(calculateBinaryTableByteSize());
        buffer.putInt(flags);
        buffer.putInt(minimumVoltageThreshold);
        buffer.putInt(minimumEpisodeStepSizeInMillis);
        buffer.putInt(minimumSamplingPeriod);

        // Rewinding lets decode read all 20 bytes, and ISO-8859-1 yields one char per byte for
        // CRC16CCITT.addCRC.
        buffer.rewind();

        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(buffer).array());
    }

    @Override
    public JsonNode toJsonNode() {
        // Version-1 JSON keeps the ID and lowercase keys; the voltage threshold is published as
        // "minpowerthreshold" and the episode step as "mindurationresolution".
        final var root = MAPPER.createObjectNode();

        root.put("id", ID);
        root.put("version", (int) version);
        root.put("flags", flags);
        root.put("minpowerthreshold", minimumVoltageThreshold);
        root.put("mindurationresolution", minimumEpisodeStepSizeInMillis);
        root.put("minsamplingperiod", minimumSamplingPeriod);

        return root;
    }

    @Override
    public JsonNode toJsonNodeV2() {
        // Same values as toJsonNode, but without the ID and with camelCase keys.
        final var root = MAPPER.createObjectNode();

        root.put("version", (int) version);
        root.put("flags", flags);
        root.put("minPowerThreshold", minimumVoltageThreshold);
        root.put("minDurationResolution", minimumEpisodeStepSizeInMillis);
        root.put("minSamplingPeriod", minimumSamplingPeriod);

        return root;
    }

    @Override
    public String toString(){
        final var output = new StringBuilder();

        output.append("---- Table ")
                .append(ID)
                .append("----")
                .append("\n");

        output.append("Version:           ")
                .append(version)
                .append("\n");

        output.append("Flags:           ")
                .append(flags)
                .append("\n");

        output.append("Min pwr threshold (mV):  ")
                .append(minimumVoltageThreshold)
                .append("\n");

        output.append("Min duration resolution (ms): ")
                .append(minimumEpisodeStepSizeInMillis)
                .append("\n");

        output.append("Min sampling period (ms): ")
                .append(minimumSamplingPeriod)
                .append("\n");

        return output.toString();
    }

    /**
     * Reads the lowercase keys that toJsonNode writes and leaves the version unchanged. Each value
     * must unbox to int, so a Long throws ClassCastException. Absent keys become flags 0,
     * threshold 0 and 1000 ms for both periods.
     */
    public void update(Map<String, Object> values){
        flags = (int) values.getOrDefault("flags", 0x00000000);
        minimumVoltageThreshold = (int) values.getOrDefault("minpowerthreshold", 0x00000000);
        minimumEpisodeStepSizeInMillis = (int) values.getOrDefault("mindurationresolution", 0x000003e8);
        minimumSamplingPeriod = (int) values.getOrDefault("minsamplingperiod", 0x000003e8);
    }

    /**
     * Fixed at 20 because it both sizes the buffer and fills the length field; it must change
     * whenever toBytes writes a different number of bytes.
     */
    private short calculateBinaryTableByteSize(){
        return 20;
    }

    /**
     * Reads 20 bytes in toBytes order; shorter input throws BufferUnderflowException, and anything
     * after those bytes, such as a CRC, is ignored.
     */
    private void parseBytes(char[] rawData){
        final var buffer = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(rawData));
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);

        version = buffer.getShort();
        // table size, not stored
        buffer.getShort();
        flags = buffer.getInt();
        minimumVoltageThreshold = buffer.getInt();
        minimumEpisodeStepSizeInMillis = buffer.getInt();
        minimumSamplingPeriod = buffer.getInt();
    }
}
