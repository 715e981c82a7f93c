package com.jalrivio.ruskin.data.gen4.utils;

/**
 * Bit and byte array helpers for the Gen4 header and data parsers.
 */
public final class ByteUtils {

    /**
     * @param value a flag word
     * @param bit   the bit position, 0 for the least significant bit
     * @return whether the bit is set in {@code value}
     */
    public static boolean getBitAsBoolean(int value, int bit) {
        // Java uses only the low five bits of the shift distance, so bit 32 reads bit 0. Example:
        // value 4 with bit 2 gives true.
        return ((value >>> bit) & 1) == 1;
    }

    /**
     * @return a new array holding the bytes of {@code first} followed by those of {@code second};
     *         a null array counts as empty
     */
    public static byte[] concatenate(byte[] first, byte[] second) {
        byte[] a = first == null ? new byte[0] : first;
        byte[] b = second == null ? new byte[0] : second;
        // Always a new array, even when one input is empty.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private ByteUtils() {
    }
}
