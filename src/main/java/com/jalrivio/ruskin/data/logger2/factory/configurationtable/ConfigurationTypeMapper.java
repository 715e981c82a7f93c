/*
 * Gives a display label to each numeric configuration id, through string constants and one map
 * from id to label whose keys include every id listed by ConfigurationTableType.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import java.util.Map;

public class ConfigurationTypeMapper {
    /**
     * Each of these seventeen labels is the value of exactly one entry in configurations, so a
     * label identifies a single id.
     */
    public static final String CONFIG_FACTORY_GAIN = "Factory gain config";
    public static final String CONFIG_DEFAULT_GAIN = "Default gain config";
    public static final String CONFIG_FE_FREQ_PCBA = "FE-freq pcba config";
    public static final String CONFIG_FE_FREQ_DEPLOYMENT = "FE-freq deployment config";
    public static final String CONFIG_FE_BPR_SENSOR = "FE-bpr sensor config";
    public static final String CONFIG_FE_SERIAL3_SENSOR = "FE-serial3 sensor config";
    public static final String CONFIG_FE_SERIAL_CROVER = "FE-serial crover config";
    public static final String CONFIG_FE_SERIAL3_PA10 = "FE-serial3 PA10 config";
    public static final String CONFIG_DEVICE_CONTROLLER = "Device controller config";
    public static final String CONFIG_DEVICE_TRANSLATOR = "Device translator config";
    public static final String CONFIG_DEVICE_USER = "Device user config";
    public static final String CONFIG_DEVICE_SPECIFIC = "Device specific config";
    public static final String CONFIG_FE_V2_SLOPE = "FE-v2 slope config";
    public static final String CONFIG_FE_V2_CHANNEL = "FE-v2 channel config";
    public static final String CONFIG_FE_SERIAL3_SLOT = "FE-Serial3 slot config";
    public static final String CONFIG_OPTICAL_V1 = "Optical v1 config";
    public static final String CONFIG_OPTICAL_V2 = "Optical v2 config";
    /**
     * Map.ofEntries builds an unmodifiable map and fails at class initialization if a key repeats.
     * Keys are not contiguous: 9, 12 to 16 and 22 are absent, so get returns null for them, and 11
     * and 21 belong to no ConfigurationTableType constant. For example, FE_SERIAL3 lists id 24,
     * which looks up to "FE-Serial3 slot config", and PA10 lists 26, giving "FE-serial3 PA10
     * config".
     */
    public static final Map<Integer, String> configurations = Map.ofEntries(
            Map.entry(4, CONFIG_FACTORY_GAIN),
            Map.entry(5, CONFIG_DEFAULT_GAIN),
            Map.entry(6, CONFIG_FE_FREQ_PCBA),
            Map.entry(7, CONFIG_FE_FREQ_DEPLOYMENT),
            Map.entry(8, CONFIG_FE_BPR_SENSOR),
            Map.entry(10, CONFIG_FE_SERIAL3_SENSOR),
            Map.entry(11, CONFIG_FE_SERIAL_CROVER),

            Map.entry(17, CONFIG_DEVICE_CONTROLLER),
            Map.entry(18, CONFIG_DEVICE_TRANSLATOR),
            Map.entry(19, CONFIG_DEVICE_USER),
            Map.entry(20, CONFIG_DEVICE_SPECIFIC),

            Map.entry(21, CONFIG_FE_V2_SLOPE),
            Map.entry(23, CONFIG_FE_V2_CHANNEL),
            Map.entry(24, CONFIG_FE_SERIAL3_SLOT),
            Map.entry(25, CONFIG_OPTICAL_V1),
            Map.entry(26, CONFIG_FE_SERIAL3_PA10),
            Map.entry(27, CONFIG_OPTICAL_V2)
    );
}
