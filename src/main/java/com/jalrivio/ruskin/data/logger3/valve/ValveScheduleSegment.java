/*
 * Mutable pair of millisecond timings: a delay defaulting to 0 and an interval defaulting to 60
 * minutes. Both setters throw IllegalArgumentException for negative values and leave the field
 * unchanged.
 */
package com.jalrivio.ruskin.data.logger3.valve;

public class ValveScheduleSegment {

    private long delay    = 0;
    private long interval = 60 * 60 * 1000L; // 60 minutes in milliseconds

    public long getDelay() {
        return this.delay;
    }

    public void setDelay(long delay) {
        ValveScheduleSegment.validateValue(delay);
        this.delay = delay;
    }

    public long getInterval() {
        return this.interval;
    }

    public void setInterval(long interval) {
        ValveScheduleSegment.validateValue(interval);
        this.interval = interval;
    }

    /**
     * Only negative values reach the throw.
     */
    private static void validateValue(long value) {
        if ((value >= 0) && (value <= Long.MAX_VALUE)) {
            return;
        }

        throw new IllegalArgumentException(String.format("Parameter %d is out of Range", value)); //$NON-NLS-1$
    }

}
