package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.List;

/**
 * A sampling mode which takes a burst of measurements and combines them into
 * a single reading, repeated every sampling period.
 *
 */
public class AggregateSchedule extends Schedule
{
    /**
     * The number of measurements to place in the burst.
     */
    private long measurementCount = 0;

    /**
     * The period of the measurements within the burst.
     */
    private long measurementPeriod = 0;

    /**
     * Leaves measurement count and period at 0 and the sampling period at the base default.
     */
    public AggregateSchedule()
    {
        super(SamplingMode.AGGREGATE);
    }

    /**
     * Only the ID and mode are set; other fields keep the base defaults.
     */
    public AggregateSchedule(final int id)
    {
        super(id, SamplingMode.AGGREGATE);
    }

    /**
     * Constructs an {@code AggregateSchedule} with the given measurement and
     * sampling settings.
     *
     * @param measurementPeriod
     *            Period between each measurement and the next.
     * @param measurementCount
     *            Number of measurements.
     * @param samplingPeriod
     *            Sampling period of the schedule.
     */
    public AggregateSchedule(final long measurementPeriod, final long measurementCount, final long samplingPeriod)
    {
        // The sampling period is the time between bursts, and the measurement period is the
        // spacing inside each burst.
        super(SamplingMode.AGGREGATE, samplingPeriod);
        this.measurementPeriod = measurementPeriod;
        this.measurementCount = measurementCount;
    }

    public AggregateSchedule(final String label, final long measurementPeriod, final long measurementCount,
            final long samplingPeriod)
    {
        super(SamplingMode.AGGREGATE, label, samplingPeriod);
        this.measurementPeriod = measurementPeriod;
        this.measurementCount = measurementCount;
    }

    public AggregateSchedule(final List<String> channelGroups, final String label, final long measurementPeriod,
            final long measurementCount, final long samplingPeriod)
    {
        // Channel groups are kept as the given list reference, not copied.
        super(SamplingMode.AGGREGATE, channelGroups, label, samplingPeriod);
        this.measurementCount = measurementCount;
        this.measurementPeriod = measurementPeriod;
    }

    /**
     * Takes the shared fields from the base schedule; measurement count and period stay at 0.
     */
    public AggregateSchedule(final Schedule baseSchedule)
    {
        super(baseSchedule);
    }

    /**
     * Creates a copy of this schedule.
     *
     * @return The new {@code AggregateSchedule}.
     */
    @Override
    public AggregateSchedule copy()
    {
        // Builds the copy through the base-schedule constructor, then copies the burst settings.
        final AggregateSchedule copy = new AggregateSchedule(this);
        copy.measurementCount = measurementCount;
        copy.measurementPeriod = measurementPeriod;
        return copy;
    }

    /**
     * Gets the number of measurements in the burst.
     *
     * @return Measurement count.
     */
    public long getMeasurementCount()
    {
        return measurementCount;
    }

    /**
     * Gets the period of the measurements.
     *
     * @return Measurement period.
     */
    public long getMeasurementPeriod()
    {
        return measurementPeriod;
    }

    /**
     * Sets the number of measurements in the burst.
     *
     * @param measurementCount
     *            Measurement count.
     */
    public void setMeasurementCount(final long measurementCount)
    {
        this.measurementCount = measurementCount;
    }

    /**
     * Sets the period of the measurements.
     *
     * @param measurementPeriod
     *            Measurement period.
     */
    public void setMeasurementPeriod(final long measurementPeriod)
    {
        this.measurementPeriod = measurementPeriod;
    }
}
