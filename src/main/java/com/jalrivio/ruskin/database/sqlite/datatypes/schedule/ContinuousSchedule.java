package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.Objects;

/**
 * A schedule of continuous samples collected with a fixed time period between
 * them.
 *
 */
public class ContinuousSchedule extends Schedule
{
    /**
     * Cast detection setting.
     */
    private String castDetection = "off";

    /**
     * Cast detection starts as "off".
     */
    public ContinuousSchedule()
    {
        super(SamplingMode.CONTINUOUS);
    }

    public ContinuousSchedule(final int id, final long samplingPeriod)
    {
        super(id, SamplingMode.CONTINUOUS, samplingPeriod);
    }

    /**
     * Only the base fields are copied; cast detection goes back to "off".
     */
    public ContinuousSchedule(final Schedule base)
    {
        super(base);
    }

    /**
     * Constructs a {@code ContinuousSchedule} with the given label, sampling
     * period and cast detection setting.
     *
     * @param label
     *            The label to use for the schedule.
     * @param samplingPeriod
     *            The time between samples.
     * @param castDetection
     *            The cast detection setting.
     */
    public ContinuousSchedule(
        final String label,
        final long samplingPeriod,
        final String castDetection)
    {
        // Cast detection is stored exactly as given, which includes null.
        super(SamplingMode.CONTINUOUS, label, samplingPeriod);
        this.castDetection = castDetection;
    }

    /**
     * Creates a copy of this schedule.
     *
     * @return The new {@code ContinuousSchedule}.
     */
    @Override
    public ContinuousSchedule copy()
    {
        final ContinuousSchedule copy = new ContinuousSchedule(this);
        copy.castDetection = castDetection;
        return copy;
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

        final ContinuousSchedule other = (ContinuousSchedule) obj;

        // The sampling period is already compared by the superclass.
        if (getSamplingPeriod() != other.getSamplingPeriod())
        {
            return false;
        }

        if (!Objects.equals(castDetection, other.castDetection))
        {
            return false;
        }

        return true;
    }

    public String getCastDetection()
    {
        return castDetection;
    }

    @Override
    public int hashCode()
    {
        // Includes cast detection, which equals also compares.
        return Objects.hash(super.hashCode(), super.getSamplingPeriod(), castDetection);
    }

    public void setCastDetection(final String castDetection)
    {
        this.castDetection = castDetection;
    }
}
