/*
 * Converts little-endian byte arrays to ints, floats, int arrays and longs, writes int arrays back
 * out as byte-valued chars, and offsets a seconds count from the minimum logger time.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.TimeUtils;

public class L2HexUtilities {
    public static float byteArrayToFloat(final byte[] bytearray) {
        return Float.intBitsToFloat(L2HexUtilities.byteArrayToInt(bytearray));
    }

    /**
     * Reads the first four bytes low byte first, masking each to 0 to 255 so sign bits do not
     * leak; {1, 2, 0, 0} gives 1 + 2·256 = 513. Fewer than four bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int byteArrayToInt(final byte[] bytearray) {
        final int byte3, byte2, byte1, byte0, result;
        byte3 = ((char) bytearray[3]) & 0xFF;
        byte2 = ((char) bytearray[2]) & 0xFF;
        byte1 = ((char) bytearray[1]) & 0xFF;
        byte0 = ((char) bytearray[0]) & 0xFF;
        result = (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
        return result;
    }

    public static int[] byteArrayToIntArray(final byte[] bytearray) {
        // Integer division drops a trailing partial group: six bytes give one int and the last two
        // are ignored.
        final int[] results = new int[bytearray.length / 4];
        for (int n = 0; n < bytearray.length - 3; n += 4) {
            final int byte3, byte2, byte1, byte0, result;
            byte3 = ((char) bytearray[n + 3]) & 0xFF;
            byte2 = ((char) bytearray[n + 2]) & 0xFF;
            byte1 = ((char) bytearray[n + 1]) & 0xFF;
            byte0 = ((char) bytearray[n]) & 0xFF;
            result = (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
            results[n / 4] = result;
        }
        return results;
    }

    public static long byteArray2Long(final byte[] bytearray) {
        long value = 0;
        for (int i = 0; i < bytearray.length; i++) {
            // Past eight bytes Java takes the shift modulo 64, so later bytes are added back onto
            // the low bits.
            value += (bytearray[i] & 0xffL) << (8 * i);
        }
        return value;
    }

    public static char[] intArrayToCharArray(final int[] array) {
        final char[] charArray = new char[array.length * 4];
        for (int i = 0; i < array.length; i++) {
            final Integer temp = array[i];
            for (int j = 0; j < 4; j++) {
                // Low byte first, so each char holds 0 to 255 in the same layout
                // byteArrayToIntArray reads.
                charArray[i * 4 + j] = (char) ((temp >> (8 * j)) & 0xFF);
            }
        }
        return charArray;
    }

    public static long rawIntTimeToLong(final long seconds) {
        return TimeUtils.adjustTimeBySeconds(TimeUtils.getMinimumLoggerTime(), seconds);
    }

    /**
     * Forbid instantiation.
     */
    private L2HexUtilities() {}
}
