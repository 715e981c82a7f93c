/*
 * Models wave sampling as a burst schedule whose mode is fixed to WAVE: each constructor either
 * passes SamplingMode.WAVE to the BurstSamplingSchedule constructor or copies another schedule and
 * then overwrites its mode. It also derives a wave bandwidth from the measurement period and count
 * plus water depth and altitude. Its minimum duration comes from the burst length options, not
 * from its own settings.
 */
package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.SamplingOptions;
import com.jalrivio.ruskin.common.logger2.SamplingRate;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.twr.Waves;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WaveSamplingSchedule extends BurstSamplingSchedule
{
    public WaveSamplingSchedule(String label)
    {
        super(SamplingMode.WAVE, label);
    }

    public WaveSamplingSchedule(String name,
                                long measurementPeriod,
                                long measurementCount,
                                long period)
    {
        super(SamplingMode.WAVE, name, measurementPeriod, measurementCount, period);
    }

    public WaveSamplingSchedule(List<ChannelGroup> channelGroups)
    {
        // The default label joins "sch_default" with SamplingRate's text for 1000, so every
        // schedule built from channel groups alone gets that same label.
        super(SamplingMode.WAVE,
                String.format("%s%s", "sch_default", SamplingRate.formatToString(1_000L)),
                channelGroups);
    }

    public WaveSamplingSchedule(String label, List<ChannelGroup> channelGroups)
    {
        super(SamplingMode.WAVE, label, channelGroups);
    }

    public WaveSamplingSchedule(String label,
                                long period,
                                long count,
                                long interval,
                                List<ChannelGroup> channelGroups)
    {
        super(SamplingMode.WAVE,
                label,
                period,
                count,
                interval,
                channelGroups);
    }

    public WaveSamplingSchedule(String label,
                                long period,
                                long count,
                                long interval,
                                List<ChannelGroup> channelGroups,
                                boolean storedInMemory,
                                StreamMode streamMode)
    {
        super(SamplingMode.WAVE,
                label,
                period,
                count,
                interval,
                channelGroups,
                storedInMemory,
                streamMode);
    }

    public WaveSamplingSchedule(int id,
                                String name,
                                long period,
                                long count,
                                long interval)
    {
        // Takes an explicit id and starts with an empty channel group list.
        super(id,
                SamplingMode.WAVE,
                name,
                period,
                count,
                interval,
                Collections.emptyList());
    }

    public WaveSamplingSchedule(SamplingSchedule samplingSchedule)
    {
        super(samplingSchedule);
        // The copied schedule may carry another mode, so the mode is reset after the superclass
        // copy; without this the copy would keep the source's mode.
        setMode(SamplingMode.WAVE);
    }

    protected WaveSamplingSchedule(BurstSamplingSchedule bursting)
    {
        // A null source throws NullPointerException here, before the superclass copy reads it.
        super(Objects.requireNonNull(bursting, "WaveSamplingSchedule cannot be null"));
        setMode(SamplingMode.WAVE);
    }

    public WaveSamplingSchedule(String label,
                                Map<String, String> settingsMap,
                                List<ChannelGroup> list)
    {
        super(SamplingMode.WAVE,
                label,
                settingsMap,
                list);
    }

    @Override
    public WaveSamplingSchedule copy()
    {
        // Since this is a BurstSamplingSchedule, overload resolution picks the protected burst
        // constructor over the SamplingSchedule one, so copies go through its null check and mode
        // reset.
        return new WaveSamplingSchedule(this);
    }

    public Waves.WaveBandwidth getBandwidth(double waterMeanDepth, double altitude)
    {
        // Sub-second periods use the rate table; otherwise derive samples per second from the period in ms
        double samplingRate = (getMeasurementPeriod() < 1000L ?
                SubSecondPeriod.getRate(getMeasurementPeriod()).getSamplesPerSecond() :
                1000.0 / getMeasurementPeriod());
        // Example: a 2000 ms period gives 1000.0 / 2000 = 0.5 samples per second, and a depth of
        // 10 with an altitude of 2 passes 10 and then 8, alongside the measurement count. Periods
        // of zero or below take the sub-second branch, so the division never sees zero.
        return Waves.calculateBandwidth(waterMeanDepth,
                waterMeanDepth - altitude,
                getMeasurementCount(),
                samplingRate);
    }

    @Override
    public long getMinimumDuration()
    {
        // Returns the first value in the map's iteration order, widened from Integer to long; an
        // empty map makes the index throw ArrayIndexOutOfBoundsException.
        return SamplingOptions.getBurstLengthOptions().values().toArray(Integer[]::new)[0];
    }
}
