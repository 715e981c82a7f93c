/*
 * Converts between booleans and Values.STATE_ON or STATE_OFF; isEnabled and isValidState both
 * ignore case, so ON counts, while null or other text fails.
 */
package com.jalrivio.ruskin.data.logger2.commandset;

public class State {
    public static String getState(boolean enable) {
        return enable ? Values.STATE_ON : Values.STATE_OFF;
    }

    public static boolean isEnabled(String value) {
        return Values.STATE_ON.equalsIgnoreCase(value);
    }

    public static boolean isValidState(String state) {
        return Values.STATE_ON.equalsIgnoreCase(state) || Values.STATE_OFF.equalsIgnoreCase(state);
    }
}
