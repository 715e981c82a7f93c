/*
 * Reads fixed-width values and NUL-terminated strings out of raw byte arrays at a given offset.
 * Integer types all go through getNumeric, which assembles the value from its bytes in
 * little-endian order. Floating-point reads use a little-endian ByteBuffer view instead, and
 * getString builds its text one byte at a time through getByte.
 */
package com.jalrivio.ruskin.data.gen4.utils;

import com.jalrivio.ruskin.common.exceptions.ParseException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 *   This Class implements the static methods that extracts each of the data
 *   types: numeric, character, byte  from given byte array.
 */
public final class ByteArrayUtils {
    public static final int NUL = 0x00;
    public static final byte PAD = (byte) 0xFF;

    public static final int BYTE_SIZE = 1;
    public static final int SHORT_SIZE = 2;
    public static final int INTEGER_SIZE = 4;
    public static final int LONG_SIZE = 8;

    /*
     * Returns unsigned number from byte array.
     */
    public static long getNumeric(final byte[] byteArray, final int index, final int size)
            throws ParseException {
        // Returns the bytes index to index+size-1 as an unsigned little-endian number: the byte at
        // index is the least significant.
        long value = 0;

        // Check for Array Index Out of Bounds.
        if (byteArray.length < (index + size)) {
            // An index plus size that overruns the array gives a ParseException with the sizes in
            // its message, not an ArrayIndexOutOfBoundsException.
            throw new ParseException(String.format(
                    "Attempted to access bytes beyond the size of the byte array: array size: %d, index: %d, size: %d",
                    byteArray.length, index, size));
        }

        // Generate Values.
        for (int i = (index + size - 1); i >= index; i--) {
            // Masking with 0xFF keeps each byte unsigned; for bytes {0x34, 0x12} at index 0 and
            // size 2 this adds 0x12 << 8 and then 0x34, giving 0x1234.
            value += (long) ((char) byteArray[i] & 0xFF) << 8 * (i - index);
        }

        return value;
    }

    public static int getByte(final byte[] byteArray, final int index) throws ParseException {
        return (int) getNumeric(byteArray, index, BYTE_SIZE);
    }

    public static char getChar(final byte[] byteArray, final int index) throws ParseException {
        // The single byte becomes a char in the range 0 to 255.
        return (char) getNumeric(byteArray, index, BYTE_SIZE);
    }

    public static double getDouble(final byte[] byteArray, final int index)
            throws ParseException {
        // wrap places the read position at index, and it throws IndexOutOfBoundsException when
        // fewer than eight bytes follow it.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray, index,LONG_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getDouble();
    }

    public static float getFloat(final byte[] byteArray, final int index)
            throws ParseException {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray, index, INTEGER_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getFloat();
    }

    public static int getInteger(final byte[] byteArray, final int index) throws ParseException {
        // The cast keeps the low 32 bits, so the four bytes FF FF FF FF come back as -1 and not
        // 4294967295.
        return (int) getNumeric(byteArray, index, INTEGER_SIZE);
    }

    public static long getLong(final byte[] byteArray, final int index) throws ParseException {
        return getNumeric(byteArray, index, LONG_SIZE);
    }

    public static short getShort(final byte[] byteArray, final int index) throws ParseException {
        // The cast keeps the low 16 bits, so bytes FF FF come back as -1.
        return (short) getNumeric(byteArray, index, SHORT_SIZE);
    }

    public static String getString(final byte[] byteArray, final int index)
            throws ParseException {
        // Check for Array Index Out of Bounds.
        if (byteArray.length < (index - 1)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        int currentByte;
        final StringBuilder stringBuilder = new StringBuilder();

        // Reading stops at the first NUL byte or at the end of the array, whichever comes first.
        // Bytes of 0xFF are not terminators and come back as the char U+00FF.
        for (currentByte = index; (currentByte < byteArray.length &&
                byteArray[currentByte] != NUL); currentByte++) {
            stringBuilder.append((char) getByte(byteArray, currentByte));
        }

        return stringBuilder.toString();
    }
}
