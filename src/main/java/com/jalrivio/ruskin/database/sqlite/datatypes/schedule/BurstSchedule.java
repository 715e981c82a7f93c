package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A schedule of readings taken in bursts, repeated every burst interval, each
 * burst consisting of n readings.
 *
 */
public class BurstSchedule extends Schedule
{
    /**
     * Time between the starts of bursts, in milliseconds.
     */
    private long interval;
    private long count;
    /**
     * -1 means the duration has not been computed yet; getBurstDuration fills it in on first use.
     */
    private long duration = -1;

    public BurstSchedule()
    {
        this(SamplingMode.BURST);
    }

    public BurstSchedule(final int id)
    {
        this(id, SamplingMode.BURST);
    }

    /**
     * Constructs a {@link BurstSchedule} with the given mode.
     *
     * @param mode
     *            {@link SamplingMode}
     */
    public BurstSchedule(final SamplingMode mode)
    {
        super(mode);
    }

    /**
     * Constructs a {@link BurstSchedule} with the given ID and mode.
     *
     * @param id
     *            Items ID
     * @param mode
     *            {@link SamplingMode}
     */
    public BurstSchedule(final int id, final SamplingMode mode)
    {
        super(id, mode);
    }

    /**
     * Constructs a new {@code BurstSchedule} with the given sampling interval
     * and label.
     *
     * @param mode
     *            SamplingMode of the schedule.
     * @param channelGroupLabels
     *            the groups this schedule applies to.
     * @param label
     *            the label to use for the schedule.
     * @param burstInterval
     *            the number of milliseconds between bursts
     * @param burstCount
     *            the number of readings per burst
     * @param samplingPeriod
     *            the time between readings within a burst, in miliseconds
     */
    public BurstSchedule(
        final SamplingMode mode,
        final List<String> channelGroupLabels,
        final String label,
        final long burstInterval,
        final long burstCount,
        final long samplingPeriod)
    {
        super(mode, channelGroupLabels, label, samplingPeriod);
        this.interval = burstInterval;
        this.count = burstCount;
    }

    /**
     * Only the base fields are copied; interval and count stay at 0 and the duration is not yet
     * computed.
     */
    public BurstSchedule(final Schedule schedule)
    {
        super(schedule);
    }

    /**
     * Copies the cached duration along with count and interval.
     */
    public BurstSchedule(final BurstSchedule base)
    {
        super(base);
        this.count = base.count;
        this.duration = base.duration;
        this.interval = base.interval;
    }

    /**
     * Creates a copy of this schedule.
     *
     * @return The new {@code BurstSchedule}.
     */
    @Override
    public BurstSchedule copy()
    {
        return new BurstSchedule(this);
    }

    /**
     * Gets the number of samples per burst.
     */
    public long getBurstCount()
    {
        return count;
    }

    /**
     * Gets the burst duration.
     *
     * @return Duration, in milliseconds.
     */
    public long getBurstDuration()
    {
        // The value is computed once and cached. Later changes to the count or sampling period do
        // not update it while it is set.
        if (this.duration == -1)
        {
            duration = calculateBurstDuration(getBurstCount(), getSamplingPeriod());
        }

        return duration;
    }

    /**
     * Gets the time interval between burst readings.
     */
    public long getBurstInterval()
    {
        return interval;
    }

    /**
     * Sets the time interval between burst readings.
     */
    public void setBurstInterval(final long burstInterval)
    {
        this.interval = burstInterval;
    }

    /**
     * Sets the number of readings per burst.
     *
     * @param samplingCount
     *            the number of readings in the standard sampling mode burst
     */
    public void setBurstCount(final long samplingCount)
    {
        this.count = samplingCount;
    }

    @Override
    public int hashCode()
    {
        // The cached duration is left out, so it does not affect hashing or equality.
        return Objects.hash(super.hashCode(), interval, count);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!super.equals(obj))
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        final BurstSchedule other = (BurstSchedule) obj;

        if (interval != other.interval
                || count != other.count
                || !super.equals(other))
        {
            return false;
        }

        return true;
    }

    /**
     * For example, a count of 10 with a period of 2000 ms gives 20000 ms. Below one second, a
     * period that is not a supported rate gives 0.
     */
    private long calculateBurstDuration(final long burstCount, final long samplingPeriod)
    {
        long burstingDuration = 0;

        // Periods under 1000 ms go through the sub-second rate table instead of a plain
        // multiplication.
        if (samplingPeriod < TimeUnit.SECONDS.toMillis(1))
        {
            final SubSecondPeriod subSecondPeriod = SubSecondPeriod.getRate(samplingPeriod);

            // Only periods matching a supported sub-second rate give a duration.
            if (subSecondPeriod.getPeriod() == samplingPeriod)
            {
                // The product is truncated to whole seconds, so short bursts can come out as 0.
                burstingDuration = TimeUtils.truncateInstantToSeconds(
                    subSecondPeriod.getPeriod() * burstCount);
            }
        }
        else
        {
            // Very large counts or periods can overflow the long.
            burstingDuration = burstCount * samplingPeriod;
        }

        return burstingDuration;
    }
}
