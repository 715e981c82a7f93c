/*
 * Lists battery form factors. get matches a constant name ignoring case, so "aa" gives AA, and
 * returns UNKNOWN for null or any other string.
 */
package com.jalrivio.ruskin.data.logger2.power.battery;

public enum BatteryFormFactor {
    AA,
    D,
    CR123,
    EXTERNAL,
    NONE,
    UNKNOWN;

    public static BatteryFormFactor get(String string){
        for (BatteryFormFactor formFactor : BatteryFormFactor.values()) {
            if (formFactor.toString().equalsIgnoreCase(string)) return formFactor;
        }
        return UNKNOWN;
    }
}
