/*
 * Maps a boolean to Key.ALLOWED or Key.DENIED and back, matching case-insensitively; null reads as
 * false.
 */
package com.jalrivio.ruskin.data.logger2.commandset;

public class Permission {
    public static String getPermission(boolean enable) {
        return enable ? Key.ALLOWED : Key.DENIED;
    }

    public static boolean isEnabled(String value) {
        return Key.ALLOWED.equalsIgnoreCase(value);
    }
}
