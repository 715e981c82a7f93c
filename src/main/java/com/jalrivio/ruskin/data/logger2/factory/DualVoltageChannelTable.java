package com.jalrivio.ruskin.data.logger2.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

/**
 * This class represents a differential channel configuration that is set as bytes in two voltage modules.
 */
public class DualVoltageChannelTable implements Configuration {

    /** Id representing the dual channel table. */
    public static final int ID = 23;
    /** Size in bytes of the table representation. */
    private static final int SIZE = 10;
    /** Filler byte for unused positions. */
    private static final byte EMPTY = (byte) 0xFF;

    /** Convenience object mapper for JSON conversions */
    protected static final ObjectMapper mapper = new ObjectMapper();

    /** Data descriptor version. */
    private short version = 0;
    /**
     * Flag byte on the wire: 0 means dual channel, any other value means single channel.
     */
    private byte flags = 0;

    /**
     * Default constructor.
     */
    public DualVoltageChannelTable() {
    }

    /**
     * Constructor.
     * Tries to parse flags from the provided byte array.
     * @param flags bytes encoded in ISO-8859-1 representing the encoding of the table like
     * {@link #toBytes()} produces
     * @throws IllegalArgumentException if the byte array is invalid or cannot be parsed
     */
    public DualVoltageChannelTable(final char[] flags) {
        parseBytes(flags);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        final DualVoltageChannelTable clone = new DualVoltageChannelTable();
        clone.version = this.version;
        clone.flags = this.flags;
        return clone;
    }

    @Override
    public int getId() {
        return ID;
    }

    /**
     * Parse byte representation of the channel table.
     *
     * @param data 10 byte representation of data as chars.
     * @throws IllegalArgumentException when data is null or not valid.
     */
    public void parseBytes(final char[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Unable to parse table as it is null");
        }

        // The CRC is checked before decoding, so corrupt input never changes version or flags.
        if (!CRC16CCITT.hasValidCRC(data)) {
            throw new IllegalArgumentException("Table contains invalid CRC");
        }

        // Every char is encoded as one byte in ISO-8859-1. This keeps byte positions matching the
        // 10-byte layout, as long as each char is at most 0xFF.
        final ByteBuffer buff = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(data));
        buff.order(ByteOrder.LITTLE_ENDIAN);

        // Only bytes 0 to 2 are read. The filler bytes and the CRC are skipped.
        this.version = buff.getShort();                 // [0-1]
        this.flags = buff.get();                        // [2]
    }

    /**
     * Builds the 10-byte table: version as a little-endian short, then the flag byte, then seven
     * 0xFF filler bytes. The CRC is then added by addCRC. For example, version 1 in dual mode
     * gives 01 00 00 FF FF FF FF FF FF FF before the CRC.
     */
    public char[] toBytes() {
        final ByteBuffer buff = ByteBuffer.allocate(SIZE);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        buff.putShort(this.version);          // [0-1]
        buff.put(this.flags);                 // [2]
        buff.put(EMPTY);                      // [3]
        buff.put(EMPTY);                      // [4]
        buff.put(EMPTY);                      // [5]
        buff.put(EMPTY);                      // [6]
        buff.put(EMPTY);                      // [7]
        buff.put(EMPTY);                      // [8]
        buff.put(EMPTY);                      // [9]

        // Rewinding is needed so that decode reads all 10 bytes from position 0.
        buff.rewind();

        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(buff).array());
    }

    public boolean isDualChannel() {
        return this.flags == 0;
    }

    public void setDualChannel(boolean isDualChannel) {
        // Writes 1 for single channel; parseBytes keeps whatever byte it reads.
        this.flags = (byte) (isDualChannel ? 0 : 1);
    }

    public void setVersion(final short version) {
        this.version = version;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("---- Table ").append(ID).append("----").append("\n");
        builder.append("Version:  ").append(version).append("\n");
        builder.append("Dual channel:     ").append(isDualChannel()).append("\n");
        return builder.toString();
    }

    @Override
    public JsonNode toJsonNode() {
        final ObjectNode node = mapper.createObjectNode();
        node.put("id", ID);
        node.put("version", this.version);
        node.put("flags", flags);
        return node;
    }

    @Override
    public JsonNode toJsonNodeV2() {
        final ObjectNode node = mapper.createObjectNode();
        node.put("version", this.version);
        // Version 2 of the JSON reports the channel count (2 or 1) instead of the raw flags.
        node.put("channelCount", isDualChannel() ? 2 : 1);
        return node;
    }
}
