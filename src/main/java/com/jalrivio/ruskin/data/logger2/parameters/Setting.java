package com.jalrivio.ruskin.data.logger2.parameters;

/**
 * Order matters to DefaultSettings.get(), whose EnumMap iterates in declaration order.
 */
public enum Setting {

    ALTITUDE("altitude"),
    /** Atmospheric pressure. */
    ATMOSPHERE("atmosphere"),
    /** Average speed of sound. */
    AVERAGE_SPEED_OF_SOUND("avgsoundspeed"),
    /** Enables or disables cast detection. */
    CAST_DETECTION("castdetection"),
    CONDUCTIVITY("conductivity"),
    DENSITY("density"),
    /** Simplified depth calculation. */
    SIMPLIFIED_DEPTH_CALCULATION_TYPE,
    DISSOLVED_O2_GENERIC_UNIT,
    DISSOLVED_O2_OPTODE_UNIT,
    DISSOLVED_O2_OXYGUARD_UNIT,
    DISSOLVED_O2_RINKO_UNIT,
    FETCH_POWER_OFF_DELAY("fetchpoweroffdelay"),
    GRAVITY,
    INPUT_TIMEOUT("inputtimeout"),
    LATITUDE,
    LONGITUDE,
    /** Offset from UTC. */
    OFFSET_FROM_UTC("offsetfromutc"),
    /** Atmospheric pressure. */
    PRESSURE("pressure"),
    POLL_POWER_OFF_DELAY("pollpoweroffdelay"),
    SALINITY("salinity"),
    SENSOR_POWER_ALWAYS_ON("sensorpoweralwayson"),
    /** Specific conductivity temperature correction coefficient. */
    SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION("speccondtempco"),
    SPEED_OF_SOUND_EQN_TYPE,
    TEMPERATURE("temperature"),
    /** Conductivity threshold for cast detection. */
    CAST_DETECTION_CONDUCTIVITY_THRESHOLD("castdetectionconductivitythreshold"),
    /** Pressure threshold for cast detection. */
    CAST_DETECTION_PRESSURE_THRESHOLD("castdetectionpressurethreshold");

    /**
     * Some settings need a different string than the {@link Enum#name()}.
     * In this case this string is not {@code null}.
     */
    private final String loggerKey;

    /**
     * Case-insensitive; a constant matches on its logger key or its name, and the first match in
     * declaration order wins.
     */
    public static Setting get(final String key) {
        for (final Setting setting : values()) {
            // Some Setting are not well formed in terms of name() String.
            if (setting.loggerKey != null && setting.loggerKey.equalsIgnoreCase(key)) {
                return setting;
            } else if (setting.name().equalsIgnoreCase(key)) {
                return setting;
            }
        }
        // Null, not an exception, for an unknown key.
        return null;
    }

    /**
     * Constants without a key keep a null loggerKey and are matched by name only.
     */
    private Setting() {
        this(null);
    }

    private Setting(final String key) {
        this.loggerKey = key;
    }

    /**
     * Null for settings declared without a key; use name() for those.
     */
    public String getLoggerKey() {
        return this.loggerKey;
    }
}
