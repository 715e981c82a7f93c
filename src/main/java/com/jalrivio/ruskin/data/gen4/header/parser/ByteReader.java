package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.utils.ByteArrayUtils;

import java.util.Arrays;

/**
 * A class for managing the byte array that forms the header.
 * <p>
 * Contains an offset included to be able to iterate through the byte array
 * and retrieve data according to the type being parsed.
 * </p>
 *
 */
public class ByteReader  {

    /** The byte array based on the ByteReader. */
    private final byte[] bytes;
    /** The offset of the byte array. */
    private int offset;

    /**
     * Creates a ByteReader object from a byte array.
     *
     * @param bytes The bytes read from the source.
     */
    public ByteReader(byte[] bytes) {
        // The array is held by reference and is not copied, so changes to it show through this
        // reader.
        this.bytes = bytes;
        this.offset = 0;
    }

    /**
     * Parses the next {@param size} bytes into a reader.
     *
     * @param size      the number of bytes in the subset range
     * @param adjustment the negative offset adjustment, from the original offset, for the copying of the array
     *
     * @return the requested subset of bytes.
     * @throws ParseException if the data is invalid
     */
    public ByteReader getByteReaderSubSet(int size, int adjustment) throws ParseException {
        //  Offset the starting point by the negative adjustment:
        final int adjustedOffset = getOffset() - adjustment;

        //  Copy this range from the offset adjustment to the adjustment + size:
        final byte[] rangedBytes = Arrays.copyOfRange(getBytes(), adjustedOffset, adjustedOffset + size);

        //  Advance the original byte reader past this range, then create a byte reader from range copy
        //  then advance the offset past the adjustment before returning:
        advanceOffset(size - adjustment);
        ByteReader reader = new ByteReader(rangedBytes);
        // The new reader starts past the re-included header, so its own reads continue where the
        // parent had stopped.
        reader.advanceOffset(adjustment);
        return reader;
    }

    /**
     * Reads the next {@param size} bytes and converts them into a number.
     *
     * @param size      the number of bytes to parse
     * @return the numeric merging of the next size bytes
     * @throws ParseException if the data is invalid
     */
    public long getNext(int size) throws ParseException {
        // The offset only moves after a successful read, so a failed read leaves the position
        // unchanged.
        long value = ByteArrayUtils.getNumeric(getBytes(), getOffset(), size);
        advanceOffset(size);
        return value;
    }

    /**
     * Reads the next byte as a number.
     *
     * @return the value of the next byte
     * @throws ParseException if the data is invalid
     */
    public int getNextByte() throws ParseException {
        int value = ByteArrayUtils.getByte(getBytes(), getOffset());
        advanceOffset(1);
        return value;
    }

    /**
     * Reads the next 4 bytes as a channel id.
     *
     * @return the value used as the channel ID
     * @throws ParseException if the data is invalid
     */
    public int getNextChannel() throws ParseException {
        return getNextInteger();
    }

    /**
     * Reads the next 8 bytes as a double.
     *
     * @return the value of the double
     * @throws ParseException if the data is invalid
     */
    public double getNextDouble() throws ParseException {
        double value = ByteArrayUtils.getDouble(getBytes(), getOffset());
        advanceOffset(8);
        return value;
    }

    /**
     * Reads the next 4 bytes as an event index.
     *
     * @return the value used as the event index
     * @throws ParseException if the data is invalid
     */
    public int getNextEvent() throws ParseException {
        return getNextInteger();
    }

    /**
     * Reads the next 4 bytes as a float.
     *
     * @return the value of the float
     * @throws ParseException if the data is invalid
     */
    public float getNextFloat() throws ParseException {
        float value = ByteArrayUtils.getFloat(getBytes(), getOffset());
        advanceOffset(4);
        return value;
    }

    /**
     * Reads the next 4 bytes as a float32.
     *
     * @return the value of the float32
     * @throws ParseException if the data is invalid
     */
    public float getNextFloat32() throws ParseException {
        return getNextFloat();
    }

    /**
     * Reads the next 8 bytes as a float64.
     *
     * @return the value of the float64
     * @throws ParseException if the data is invalid
     */
    public double getNextFloat64() throws ParseException {
        return getNextDouble();
    }

    /**
     * Reads the next 4 bytes as an integer.
     *
     * @return the value of the integer
     * @throws ParseException if the data is invalid
     */
    public int getNextInteger() throws ParseException {
        int value = ByteArrayUtils.getInteger(getBytes(), getOffset());
        advanceOffset(4);
        return value;
    }

    /**
     * Reads the next 8 bytes as an long.
     *
     * @return the value of the long
     * @throws ParseException if the data is invalid
     */
    public long getNextLong() throws ParseException {
        long value = ByteArrayUtils.getLong(getBytes(), getOffset());
        advanceOffset(8);
        return value;
    }

    /**
     * Reads the next 2 bytes as a signed short.
     *
     * @return the value of the signed short
     * @throws ParseException if the data is invalid
     */
    public short getNextShort() throws ParseException {
        short value = ByteArrayUtils.getShort(getBytes(), getOffset());
        advanceOffset(2);
        return value;
    }

    /**
     * Reads the next {@param size} bytes as a string.
     *
     * @param size      the number of bytes to parse
     * @return the processed string
     * @throws ParseException if the data is invalid
     */
    public String getNextString(int size) throws ParseException {
        // With size zero the method returns before any read, so the offset does not move.
        if (size == 0) {
            return "";
        }
        // The string is read up to its own end, but the offset moves by the fixed size whatever
        // the string's length.
        String value = ByteArrayUtils.getString(getBytes(), getOffset());
        advanceOffset(size);
        return value;
    }

    /**
     * Reads the next bytes as a string.
     * <p>
     * The offset will be advanced by the size of the string.
     * </p>
     *
     * @return the processed string
     * @throws ParseException if the data is invalid
     */
    public String getNextString() throws ParseException {
        String value = ByteArrayUtils.getString(getBytes(), getOffset());
        // The offset moves by the character count only, so the terminator is not skipped, and the
        // count can differ from the byte count for multibyte text.
        advanceOffset(value.length());
        return value;
    }

    /**
     * Reads the next bytes as a string which is padded within the definition of the header.
     * <p>
     * The offset will be advanced by the size of the string with its terminator, and the padding.
     * </p>
     *
     * @return the processed padded string
     * @throws ParseException if the data is invalid
     */
    public String getNextPaddedString() throws ParseException {
        String value = ByteArrayUtils.getString(getBytes(), getOffset());
        // The extra 1 skips the terminator byte.
        advanceOffset(value.length() + 1);

        int length = getOffset();
        // All 0xFF bytes that follow are consumed as padding, and the loop stops at the end of the
        // buffer so it cannot overrun.
        while (length < bytes.length && bytes[length] == (byte) 0xFF) {
            length++;
        }
        advanceOffset(length - getOffset());
        return value;
    }

    /**
     * Reads the next 8 bytes as a timestamp.
     *
     * @return the value used as the timestamp
     * @throws ParseException if the data is invalid
     */
    public long getNextTimeStamp() throws ParseException {
        return getNextLong();
    }

    /**
     * Reads the next 2 bytes as an unsigned short.
     *
     * @return the value of the unsigned short
     * @throws ParseException if the data is invalid
     */
    public int getNextUnsignedShort() throws ParseException {
        short value = ByteArrayUtils.getShort(getBytes(), getOffset());
        advanceOffset(2);
        return Short.toUnsignedInt(value);
    }

    /**
     * Reads the next 4 bytes as a version string.
     *
     * @return the value version string
     * @throws ParseException if the data is invalid
     */
    public String getNextVersion() throws ParseException {
        StringBuilder value = new StringBuilder();
        // Bytes 3 and then 2 come first, each followed by a dot, and the short at bytes 0 and 1
        // comes last, giving a string of the form "a.b.c".
        for (int i = 3; i >= 2; i--) {
            value.append(ByteArrayUtils.getByte(getBytes(), getOffset() + i));
            value.append(".");
        }
        value.append(ByteArrayUtils.getShort(getBytes(), getOffset()));
        // All four bytes are consumed even though the parts were read by index.
        advanceOffset(4);
        return value.toString();
    }

    /**
     * Verifies that the internal section is relative to the pointed section.
     *
     * @param internalSection   Internal section.
     * @param pointedSection    Section pointed to from the map.
     * @return                  The boolean flag for whether or not its in the correct section.
     */
    public boolean isCorrectSection(int internalSection, int pointedSection) {
        if ((internalSection & pointedSection) == pointedSection) {
            return true;
        }
        return false;

    }

    /**
     * Advances the offset of the header by the {@param size} defined.
     *
     * @param size          the size to increment the offset by
     * @throws ParseException if the offset is greater than the size of the data stream
     */
    public void advanceOffset(int size) throws ParseException {
        // Moving exactly to the end is allowed, but passing it throws and leaves the offset
        // unchanged.
        if (getOffset() + size > getLength()) {
            throw new ParseException(String.format(
                    "Offset has tried incrementing beyond the size of the byte array: offset: %s, size of increment: %s, byte array length: %s.",
                    getOffset(), size, getLength()));
        }
        setOffset(getOffset() + size);
    }

    /** @return the byte array */
    public byte[] getBytes() {
        return bytes;
    }

    /** @return the offset of the header data*/
    protected int getOffset() {
        return offset;
    }

    /** @return the size of the data stream */
    protected int getLength() {
        return bytes.length;
    }

    /**
     * Sets the offset of the Byte Reader.
     *
     * @param offset        the new offset
     */
    protected void setOffset(int offset) {
        this.offset = offset;
    }
}
