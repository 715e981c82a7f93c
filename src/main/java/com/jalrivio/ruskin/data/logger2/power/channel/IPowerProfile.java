/*
 * Contract for sensor power estimates: each implementation must give an active current in
 * milliamps from the instrument description and the single-channel latency and read time in
 * milliseconds. Every other figure defaults to zero unless overridden.
 */
package com.jalrivio.ruskin.data.logger2.power.channel;

import com.jalrivio.ruskin.data.logger2.L2Description;

/**
 * Power profiles can be used to estimate the power needed to read samples from a sensor.
 */
public interface IPowerProfile {

    double getActiveCurrentInMilliamps(L2Description description, int singleChannelLatency, int singleChannelReadTime);

    default double getDeepSleepCurrentInMilliAmps(L2Description description) {
        return 0;
    }
    default double getFastSamplingSleepCurrentInMilliAmps(L2Description description) { return 0; }

    default double getActiveEnergyInJoules(int systemReadTimeMS, int systemLatencyMS, boolean isPowerAlwaysOn, int singleChannelLatency, int singleChannelReadTime) {
        return 0;
    }
    default double getContinousPowerInWatts() { return 0; }
    default double getIdlePowerInWatts() { return 0; }
    default double getReadPowerInWatts() { return 0; }
    default double getSettlingPowerInWatts() { return 0; }
}
