/*
 * Text helpers for logs and display: a hex dump of 16 bytes per row and an escaped printable form
 * for byte arrays, case conversions that split words on any non-alphanumeric character, and
 * compact size labels. Both byte helpers cut their input to 128 bytes by default. hexDump builds
 * each row from the two private append methods, and both pad past the region end so the columns
 * line up. A null or empty string given to a case method gives an empty string.
 */
package com.jalrivio.ruskin.data.model.util;

import com.jalrivio.ruskin.common.TimeUtils;

import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StringUtils {

    private StringUtils() { }

    private static final String BLOCK_SEPARATOR = "\t---------------------------------------------------------------------------\n";
    private static final String ALPHANUMERIC_REGEX = "[^a-zA-Z0-9]";
    private static final int DEFAULT_HEX_DUMP_MAX_SIZE = 128;

    private static void appendAsciiCharactersToBuilder(StringBuilder builder, byte[] dataBuffer, int row, int bufferLength) {
        for (int i = 0; i < 16; i++) {
            if (row + i < bufferLength) {
                // Masking with 0x00FF maps negative bytes to 0-255, so only 0x20 through 0x7E
                // print as themselves and every other byte shows as a dot.
                char c = (char) (dataBuffer[row + i] & 0x00FF);
                builder.append((c >= 0x20 && c < 0x7f) ? c : '.');
            } else {
                builder.append(' ');
            }
        }
    }

    private static void appendHexDigitsToBuilder(StringBuilder builder, byte[] dataBuffer, int row, int bufferLength) {
        for (int i = 0; i < 16; i++) {
            // An extra gap after the eighth byte splits each row into two groups of eight.
            if (i == 8) {
                builder.append("  ");
            }
            builder.append((row + i < bufferLength) ? String.format("%02X ", 0x00FF & dataBuffer[row + i]) : "   ");
        }
    }

    public static String getTimeString(long time) {
        return TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss", time, true);
    }

    public static String hexDump(byte[] dataBuffer) {
        return hexDump(dataBuffer, DEFAULT_HEX_DUMP_MAX_SIZE);
    }

    public static String hexDump(byte[] dataBuffer, int maxLen) {
        // Only the first min(length, maxLen) bytes are dumped; e.g. 20 bytes give two rows at
        // offsets 0000 and 0010, the second holding 4 bytes and 12 blank slots.
        int regionLimit = Math.min(dataBuffer.length, maxLen);
        StringBuilder builder = new StringBuilder(((regionLimit / 16) + 1 + 4) * 80); //estimate string builder size.
        builder.append(BLOCK_SEPARATOR);

        for (int row = 0; row < regionLimit; row += 16) {
            builder.append(String.format("\t%04X:  ", row));
            appendHexDigitsToBuilder(builder, dataBuffer, row, regionLimit);
            builder.append("|");
            appendAsciiCharactersToBuilder(builder, dataBuffer, row, regionLimit);
            builder.append("|").append(System.lineSeparator());
        }
        builder.append(BLOCK_SEPARATOR);
        // The marker after the closing separator shows that the buffer was longer than maxLen.
        if (maxLen < dataBuffer.length) {
            builder.append("<snip>");
        }
        return builder.toString();
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static String safeValue(String str) {
        return str == null ? "" : str;
    }

    public static String toAsciiPrintableString(byte[] byteArray) {
        return toAsciiPrintableString(byteArray, DEFAULT_HEX_DUMP_MAX_SIZE);
    }

    public static String toAsciiPrintableString(byte[] byteArray, int maxLen) {
        final int lastIndex = Math.min(byteArray.length, maxLen);
        StringBuilder sb = new StringBuilder(byteArray.length);
        for (int i = 0; i < lastIndex; i++) {
            byte cb = byteArray[i];
            // Bytes above 0x7F are negative in Java, so they fail this test and are escaped, e.g.
            // -1 becomes \xFF.
            boolean isAsciiPrintable = cb >= 32 && cb < 127;
            boolean isBackwardSlash = cb == 92;
            // Backslashes are doubled so that a real backslash can't be mistaken for the start of
            // a \xHH escape; e.g. bytes 0x41, 0x0A, 0x5C give A\x0A\\.
            if (isBackwardSlash) sb.append("\\\\");
            else if (isAsciiPrintable) sb.appendCodePoint(cb & 0xFF);
            else sb.append(String.format("\\x%02X", cb & 0xFF));
        }
        return sb.toString();
    }

    public static String toCamelCase(String str) {
        if (isNullOrEmpty(str)) return "";
        // Separators are dropped and each word is capitalised; empty words, e.g. from two
        // separators in a row, are skipped, but a string of only separators makes substring(0, 1) throw.
        String titleCase = Stream.of(str.trim().split(ALPHANUMERIC_REGEX))
                .filter(word -> !word.isEmpty())
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ENGLISH) + word.substring(1).toLowerCase(Locale.ENGLISH))
                .collect(Collectors.joining())
                .trim();
        // Only the first letter is lowered, e.g. "my-file name" becomes "MyFileName" and then
        // "myFileName".
        return titleCase.substring(0, 1).toLowerCase(Locale.ENGLISH) + titleCase.substring(1);
    }

    public static String toTitleCasingName(String str) {
        if (isNullOrEmpty(str)) return "";
        // Each word gets a trailing space, and the final trim removes the one after the last word,
        // e.g. "hello_WORLD  foo" gives "Hello World Foo".
        return Stream.of(str.trim().split(ALPHANUMERIC_REGEX))
                .filter(word -> !word.isEmpty())
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ENGLISH) + word.substring(1).toLowerCase(Locale.ENGLISH) + " ")
                .collect(Collectors.joining())
                .trim();
    }

    public static String toReadableFileSize(long byteSize) {
        if (byteSize < 0) throw new IllegalArgumentException(String.format("Negative file (%d B) size provided.", byteSize));
        long size;
        String prefix;

        // Each threshold sits at ten of the unit and the division truncates, e.g. 15000 bytes is
        // at least 10240, so it shows as 15000 / 1024 = "14 KB", while 10239 stays "10239 B"; the
        // larger bounds use long arithmetic because 10 * 1024^3 is beyond the int range.
        if (byteSize < 10 * 1024) {//10K
            size = byteSize;
            prefix = "";
        } else if (byteSize < 10L * 1024 * 1024)//10M
        {
            size = byteSize / 1024;
            prefix = "K";
        } else if (byteSize < 10L * 1024 * 1024 * 1024)//10G
        {
            size = byteSize / (1024 * 1024);
            prefix = "M";
        } else {
            size = byteSize / (1024 * 1024 * 1024);
            prefix = "G";
        }
        return String.format("%d %sB", size, prefix);
    }

    public static String toSentenceCasingName(String str) {
        if (isNullOrEmpty(str)) return "";
        // Whitespace is stripped from both ends and every letter lowered before the first
        // character is raised, e.g. "  hELLO World " gives "Hello world".
        String sentenceCase = str.strip().toLowerCase(Locale.ENGLISH);
        char[] c = sentenceCase.toCharArray();
        c[0] = Character.toUpperCase(c[0]);
        return new String(c);
    }

    public static String toThousandDenominatedSize(long iv) {
        if (iv < 0) throw new IllegalArgumentException(String.format("Negative value (%d) provided.", iv));
        // Values from 1000 up are shown in thousands with two decimals in the default locale, e.g.
        // 1500 gives "1.50k".
        if (iv < 1_000) return String.valueOf(iv);
        else return String.format("%.2fk", iv / 1_000.0);
    }
}
