/*
 * Adds an altitude, a repetition period and a burst count to the base schedule, with equality and
 * hashing over those fields plus the superclass fields. It declares no constructors, so each
 * instance starts with the base default constructor's values and an altitude of zero.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import java.util.Objects;

public class OldSchedule extends Schedule
{
    private double altitude = 0;
    private long repetitionPeriod;
    private int samplingCount;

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

        // Schedule.equals already requires the same class, so this only guards the cast.
        if (!(obj instanceof OldSchedule))
        {
            return false;
        }

        // Equality rests on the superclass fields, altitude, repetition period
        // and burst count.
        final OldSchedule other = (OldSchedule) obj;
        if (Double.compare(altitude, other.altitude) != 0 || repetitionPeriod != other.repetitionPeriod
                || samplingCount != other.samplingCount)
        {
            return false;
        }

        return true;
    }

    public double getAltitude()
    {
        return altitude;
    }

    /**
     * Reads the samplingCount field, which setBurstCount writes.
     */
    public int getBurstCount()
    {
        return samplingCount;
    }

    public long getRepetitionPeriod()
    {
        return repetitionPeriod;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals; Double.compare and Double's hash both follow bit-pattern
        // equality, so they agree on NaN and signed zeros.
        return Objects.hash(super.hashCode(), altitude, repetitionPeriod, samplingCount);
    }

    public void setAltitude(final double altitude)
    {
        this.altitude = altitude;
    }

    public void setBurstCount(final int count)
    {
        this.samplingCount = count;
    }

    public void setRepetitionPeriod(final long repetition)
    {
        this.repetitionPeriod = repetition;
    }
}
