/*
 * Holds lowercase string values of the command set, and getAll returns each declared field's value
 * through ReflectUtils.getStringValue; State reads STATE_ON and STATE_OFF from here.
 */
package com.jalrivio.ruskin.data.logger2.commandset;

import com.jalrivio.ruskin.common.utils.ReflectUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Values {

    public static final String ALL = "all";
    public static final String BSL_FWLOCK_IGONORE = "ignore";
    public static final String ERASE = "erase";
    public static final String INSTRUMENT = "instrument";
    public static final String NONE = "none";
    public static final String RANGING_MODE_AUTOMATIC = "auto";
    public static final String UNKNOWN = "unknown";
    public static final String USBHOST = "usbhost";
    public static final String VALVE_SCHEDULE_TYPE_SEGMENTED = "segmented";
    public static final String VALVE_SCHEDULE_TYPE_UNIFORM = "uniform";
    public static final String VISIBILITY_VISIBLE = "visible";
    public static final String VISIBILITY_HIDDEN = "hidden";
    public static final String STATE_ON = "on";
    public static final String STATE_OFF = "off";

    public static final String NOT_APPLICABLE = "n/a";
    public static final String NOT_APPLICABLE_GEN4 = "na";
    public static final String NATURE_SCIENTIFIC = "scientific";
    public static final String PERMISSION_ALLOWED = "allowed";
    public static final String PERMISSION_DENIED = "denied";

    public static final String REAL = "real";

    /**
     * Reads the fields by reflection rather than from a fixed list, so any field added to this
     * class, of any type, is passed to ReflectUtils.getStringValue and lands in the result;
     * getDeclaredFields gives no guaranteed order.
     */
    public static List<String> getAll() {
        return Arrays
                .stream(Values.class.getDeclaredFields())
                .map(ReflectUtils::getStringValue)
                .collect(Collectors.toList());
    }

    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private Values() {
        super();
    }
}
