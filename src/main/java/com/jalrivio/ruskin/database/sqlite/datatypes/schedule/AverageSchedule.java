/*
 * Holds a burst schedule whose sampling mode is always AVERAGE: the plain constructors pass that
 * mode up to BurstSchedule, and the copying constructors reset it after the base values are
 * copied.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.List;

/**
 * Average {@link SamplingMode} which is appropriate for calculating the average
 * of data obtained from high-speed readings.
 *
 */
public class AverageSchedule extends BurstSchedule
{
    public AverageSchedule()
    {
        super(SamplingMode.AVERAGE);
    }

    public AverageSchedule(final int id)
    {
        super(id, SamplingMode.AVERAGE);
    }

    public AverageSchedule(final List<String> channelGroups, final String label, final long burstInterval,
            final long burstCount, final long samplingPeriod)
    {
        super(SamplingMode.AVERAGE, channelGroups, label, burstInterval, burstCount, samplingPeriod);
    }

    public AverageSchedule(final Schedule baseSchedule)
    {
        super(baseSchedule);
        // The copy constructor takes the base's mode, so it is overwritten here.
        setMode(SamplingMode.AVERAGE);
    }

    public AverageSchedule(final BurstSchedule baseSchedule)
    {
        super(baseSchedule);
        setMode(SamplingMode.AVERAGE);
    }

    @Override
    public AverageSchedule copy()
    {
        // Since this is a BurstSchedule, the BurstSchedule overload is chosen, so interval, count
        // and cached duration are copied as well.
        return new AverageSchedule(this);
    }
}
