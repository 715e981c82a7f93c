/*
 * Declares string constants, most of them in camelCase, that name keys such as mode, period, gate,
 * storage and groupList; the class has no state or behaviour. Several values differ from
 * ConfigurationKey keys with similar names only in case, so a constant from one class does not
 * stand in for the other.
 */
package com.jalrivio.ruskin.data.configuration.json.key;

public class ScheduleKey {

    //
    // region Public Static Final Strings
    //
    public static final String BIN = "bin";
    public static final String BOUNDARY = "boundary";
    public static final String CAST_DETECTION = "castDetection";
    public static final String COUNT = "count";
    public static final String DIRECTION = "direction";
    public static final String DIRECTIONAL = "directional";
    /**
     * fastPeriod, fastThreshold, slowPeriod and slowThreshold are camelCase and so differ from
     * ConfigurationKey's lowercase fastperiod, fastthreshold, slowperiod and slowthreshold.
     */
    public static final String FAST_PERIOD = "fastPeriod";
    public static final String FAST_THRESHOLD = "fastThreshold";
    /**
     * finalBoundary here differs in case from ConfigurationKey's finalboundary, while boundary
     * above is the same text in both classes.
     */
    public static final String FINAL_BOUNDARY = "finalBoundary";
    public static final String GATE = "gate";
    public static final String GROUP_LIST = "groupList";
    public static final String INTERVAL = "interval";
    public static final String MEASUREMENT_COUNT = "measurementCount";
    public static final String MEASUREMENT_PERIOD = "measurementPeriod";
    public static final String MODE = "mode";
    public static final String LABEL = "label";
    public static final String PARAMETERS = "parameters";
    public static final String PAUSE_RESUME = "pauseResume";
    public static final String PERIOD = "period";
    /**
     * REFERENCE_CHANNEL holds only reference, the same text as ConfigurationKey.REFERENCE.
     */
    public static final String REFERENCE_CHANNEL = "reference";
    public static final String SLOW_PERIOD = "slowPeriod";
    public static final String SLOW_THRESHOLD = "slowThreshold";
    public static final String STREAM = "stream";
    public static final String STORAGE = "storage";
    /**
     * store and storage on the line above are distinct keys.
     */
    public static final String STORE = "store";
    public static final String TIME = "time";
    /**
     * wetswitch stays all lowercase, unlike the camelCase keys around it.
     */
    public static final String WET_SWITCH = "wetswitch";
    //
    // endregion Public Static Final Strings
    //

}
