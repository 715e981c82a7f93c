package com.jalrivio.ruskin.common.clock;

/**
 * Specifies the method of how a sample time on the instrument is calculated.
 */
public enum ClockSync {
    /**
     * Sample times are assigned based on the local clock of the computer assuming real-time streaming samples.
     */
    LOCAL,

    /**
     * Sample times are not assigned.
     */
    NONE,

    /**
     * Sample times are calculated via the object clock and sample rates.
     */
    UTC;

    /**
     * Matching ignores case, so "utc" and "UTC" both give UTC. Null or any unmatched text gives
     * NONE rather than an error.
     */
    public static ClockSync stringToSync(final String mode) {
        for (final ClockSync value : ClockSync.values()) {
            if (value.toString().equalsIgnoreCase(mode)) {
                return value;
            }
        }

        return NONE;
    }

    public boolean isLocal() {
        return this.equals(LOCAL);
    }

    public boolean isNone() {
        return this.equals(NONE);
    }

    public boolean isUtc() {
        return this.equals(UTC);
    }
}
