/*
 * Converts between hex text and short arrays at two characters per element, and unboxes Double and
 * Integer arrays into primitive arrays, giving a sentinel for each null element and an empty array
 * for a null array.
 */
package com.jalrivio.ruskin.data.model.util;

public class ArrayUtils {

    public static short[] hexStringToShortArray(String s) {
        // A null or odd-length string throws, while an empty string gives an empty array.
        if (s != null && s.length() % 2 == 0) {
            short[] arr = new short[s.length() / 2];
            for (int i = 0; i < s.length() / 2; i++) {
                String hexValue = s.substring(i * 2, i * 2 + 2);
                // Each pair is parsed as base 16, so "0AFF" becomes {10, 255}.
                arr[i] = Short.parseShort(hexValue, 16);
            }
            return arr;
        } else {
            throw new IllegalArgumentException("Invalid number of characters to convert");
        }
    }

    public static String shortArrayToHexString(short[] arr) {
        if (arr == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (short s : arr) {
            // Each value is written as at least two uppercase hex digits, so {10, 255} gives
            // "0AFF".
            builder.append(String.format("%02X", s));
        }
        return builder.toString();
    }

    public static final double[] toPrimitive(Double[] array) {
        if (array == null) {
            return new double[0];
        } else {
            double[] a = new double[array.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = array[i] == null ? Double.NaN : array[i]; // will unbox
            }
            return a;
        }
    }

    public static final int[] toPrimitive(Integer[] array) {
        if (array == null) {
            return new int[0];
        } else {
            int[] a = new int[array.length];
            for (int i = 0; i < a.length; i++) {
                // A null element becomes Integer.MIN_VALUE, which afterwards can't be told apart
                // from a real MIN_VALUE.
                a[i] = array[i] == null ? Integer.MIN_VALUE : array[i];
            }
            return a;
        }
    }
}
