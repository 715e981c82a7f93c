package com.jalrivio.ruskin.data.gen4.power;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.List;
import java.util.Map;

/**
 * Defines the behaviour of a module with regards to power calculations
 *
 */
public interface PowerModule {

    /**
     * Adds the channel to the power module for this module and calculates the impact on the profiling schedule
     *
     * @param descriptionLatency  The latency of the description header
     * @param descriptionReadTime The read-time of the description header
     * @param channel             The channel assigned to this module
     */
    void addChannel(int descriptionLatency, int descriptionReadTime, L2RuskinChannel channel);

    /**
     * Adds a sampling frequency for this module, used to calculate how long the module is active for
     *
     * @param schedule        The schedule that is being assigned to this module
     * @param maximumOnTime   The maximum time that the module is active for (does not include sleep time)
     */
    void addSamplingSchedule(final SamplingSchedule schedule, final int maximumOnTime);


    /**
     * Uses the fraction of time that this module is on for, along with whether this module is active in sleep, to
     * calculate the power of the module in Joules.
     *
     * @param includeSleep whether to include the time that the module spends in sleep-mode
     * @return the module's total active power in Joules
     */
    double calculateActivePowerInJoules(boolean includeSleep);

    /**
     * @return the fixed position of the module on the physical rack
     */
    int getBaseAddress();

    /**
     * @return a representation of the module's channels
     */
    List<L2RuskinChannel> getChannels();

    /**
     * Attempts to find a channel within the module
     *
     * @param channelId                 The id of the channel
     * @return                          The channel if it exists, or null
     */
    L2RuskinChannel getChannelByIndex(int channelId);

    /**
     * Returns the module whose channels include the channel with the given address.
     *
     * @param channelAddress the address of the channel - {@link L2RuskinChannel#getAddress()}
     * @return the parent of the channel, or null
     */
    PowerModule getModuleByChannelAddress(int channelAddress);

    /**
     * Returns the module whose channels include a channel with the given index, or null if none
     * does.
     */
    PowerModule getModuleByChannelId(int channelId);

    /**
     * For modules that contain a power-on time, this returns the amount
     * of time that the module is on for.
     *
     * @return the power-on time for this module in microseconds. 0 if unknown
     */
    int getPowerOnTime();

    /**
     * @return the read time of the module
     */
    int getReadTime();

    /**
     * @return the sampling schedules associated with the module
     */
    Map<SamplingSchedule, Integer> getSamplingSchedules();

    /**
     * @return the time adjustment due to the module being part of a populated F/E bus, which uses time from the module before it performs the
     * actual sample.
     */
    int getTimeAdjustmentForFeBus();
}
