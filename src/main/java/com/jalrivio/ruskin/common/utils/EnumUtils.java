/*
 * Chooses the enum constant whose label is the longest case-insensitive prefix of a target string,
 * or a default when none fits.
 */
package com.jalrivio.ruskin.common.utils;

import java.util.Locale;
import java.util.function.Function;

public class EnumUtils {

    public static <E extends Enum<E>> E getBestPrefixMatchIgnoreCaseOrDefault(
            final E[] constants,
            final String target,
            final Function<E, String> toString,
            final E defaultValue
    ) {
        if(StringUtilities.isNullOrEmpty(target)) {
            return defaultValue;
        }

        final String lowerTarget = target.toLowerCase(Locale.ROOT);
        E best = null;
        int bestLen = -1;

        for(E e : constants) {
            final String str = toString.apply(e);
            if(str == null || str.isBlank()) {
                continue;
            }
            final String lowerStr = str.toLowerCase(Locale.ROOT);

            // An exact match wins at once. Otherwise, among labels "m" and "mm", target "MMX"
            // starts with both and picks "mm" because it is longer. An earlier constant keeps a
            // tie.
            if(lowerTarget.equals(lowerStr)) {
                return e;
            }
            if(lowerTarget.startsWith(lowerStr)) {
                if(lowerStr.length() > bestLen) {
                    best = e;
                    bestLen = lowerStr.length();
                }
            }
        }

        return best != null ? best : defaultValue;
    }
}
