/*
 * Holds the four durations of a Gen IV/ASNm channel's duty cycle: settling, read, idle and sleep.
 * Each value is set once in the constructor and can only be read back through its getter.
 */
package com.jalrivio.ruskin.data.gen4;

/**
 * This class stores the distribution of the duty cycle in a Gen IV/ASNm channel.
 */

public class TimeDistribution {

    private final double idleTime;
    private final double readTime;
    private final double settlingTime;
    private final double sleepTime;

    /**
     * Arguments come in the order settling, read, idle, sleep, which differs from the field order;
     * because all four are doubles, swapped arguments compile without error.
     */
    public TimeDistribution(double settlingTime, double readTime, double idleTime, double sleepTime) {
        this.settlingTime = settlingTime;
        this.readTime = readTime;
        this.idleTime = idleTime;
        this.sleepTime = sleepTime;
    }

    public double getIdleTime() {
        return idleTime;
    }

    public double getReadTime() {
        return readTime;
    }

    public double getSettlingTime() {
        return settlingTime;
    }

    public double getSleepTime() {
        return sleepTime;
    }


}
