/*
 * Holds one process-wide logger schedule: start time, end time, sample period, a profiling flag
 * and parameters. getInstance returns null until setLoggerSchedule has been called. Each later
 * call replaces the shared instance with a new immutable object, while references obtained earlier
 * keep the old values.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;

public final class LoggerSchedule {

    private final long startTime;
    private final long endTime;
    private final long samplePeriod;
    private final boolean profiling;
    private final L2Parameters parameters;

    private static LoggerSchedule INSTANCE = null;

    public static synchronized LoggerSchedule getInstance() {
        return INSTANCE;
    }

    public static synchronized LoggerSchedule setLoggerSchedule(long startTime, long endTime, long samplePeriod,
            boolean isProfile, L2Parameters parameters) {
        // Both static methods synchronize on the class, so a reader sees either the old or the new
        // instance, never a partly built one.
        INSTANCE = new LoggerSchedule(startTime, endTime, samplePeriod, isProfile, parameters);
        return INSTANCE;
    }

    private LoggerSchedule(long startTime, long endTime, long samplePeriod, boolean isProfile, L2Parameters parameters) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.samplePeriod = samplePeriod;
        this.profiling = isProfile;
        this.parameters = parameters;
    }

    public long getEndTime() {
        return endTime;
    }

    public L2Parameters getParameters() {
        return parameters;
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The primitive field is auto-boxed, so this never returns null.
     */
    public Boolean isProfiling() {
        return profiling;
    }

}
