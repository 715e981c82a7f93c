/*
 * Holds a directional sampling schedule, which adds a direction, a cast detection setting and fast
 * and slow periods and thresholds to the base schedule. Only the direction-only and id-only
 * constructors set the DDSAMPLING mode. The base-schedule constructors keep whatever mode the base
 * carries. equals and hashCode cover every added field plus the superclass fields, and copy
 * rebuilds the object through the base-schedule constructor before carrying the rest over.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.Objects;

public class DirectionalSchedule extends Schedule
{
    /**
     * Starts as "off" in every constructor; only setCastDetection and copy change it.
     */
    private String castDetection = "off";
    /**
     * Stays null after the id-only constructor, and is the empty string after the one-argument
     * base-schedule constructor.
     */
    private String direction;
    private long fastPeriod;
    private long slowPeriod;
    private double fastThreshold;
    private double slowThreshold;

    public DirectionalSchedule(final String direction)
    {
        super(SamplingMode.DDSAMPLING);
        this.direction = direction;
    }

    /**
     * Copies the base fields, including its mode, with an empty direction; periods and thresholds
     * stay at zero.
     */
    public DirectionalSchedule(final Schedule baseSchedule)
    {
        this(baseSchedule, "");
    }

    public DirectionalSchedule(final int id)
    {
        super(id, SamplingMode.DDSAMPLING);
    }

    public DirectionalSchedule(final Schedule baseSchedule, final String direction)
    {
        super(baseSchedule);
        this.direction = direction;
    }

    /**
     * Creates a copy of this schedule.
     *
     * @return The new {@code DirectionalSchedule}.
     */
    @Override
    public DirectionalSchedule copy()
    {
        // The copy keeps the base fields as well as the direction, periods, thresholds and cast detection.
        final DirectionalSchedule copy = new DirectionalSchedule(this, direction);
        copy.castDetection = castDetection;
        copy.fastPeriod = fastPeriod;
        copy.slowPeriod = slowPeriod;
        copy.fastThreshold = fastThreshold;
        copy.slowThreshold = slowThreshold;
        return copy;
    }

    public String getCastDetection()
    {
        return castDetection;
    }

    public void setCastDetection(final String castDetection)
    {
        this.castDetection = castDetection;
    }

    public String getDirection()
    {
        return direction;
    }

    public long getFastPeriod()
    {
        return fastPeriod;
    }

    public double getFastThreshold()
    {
        return fastThreshold;
    }

    public long getSlowPeriod()
    {
        return slowPeriod;
    }

    public double getSlowThreshold()
    {
        return slowThreshold;
    }

    public void setDirection(final String direction)
    {
        this.direction = direction;
    }

    public void setFastPeriod(final long fastPeriod)
    {
        this.fastPeriod = fastPeriod;
    }

    public void setFastThreshold(final double fastThreshold)
    {
        this.fastThreshold = fastThreshold;
    }

    public void setSlowPeriod(final long slowPeriod)
    {
        this.slowPeriod = slowPeriod;
    }

    public void setSlowThreshold(final double slowThreshold)
    {
        this.slowThreshold = slowThreshold;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields that equals compares, so equal schedules always get equal hashes.
        return Objects.hash(
            super.hashCode(),
            castDetection,
            direction,
            fastPeriod,
            fastThreshold,
            slowPeriod,
            slowThreshold);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        // Schedule.equals rejects null and other classes and compares the base fields, so the cast
        // below cannot fail.
        if (!super.equals(obj))
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        final DirectionalSchedule other = (DirectionalSchedule) obj;

        // Thresholds are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ,
        // which matches how the boxed doubles hash in hashCode.
        if (!Objects.equals(castDetection, other.castDetection)
                || !Objects.equals(direction, other.direction)
                || fastPeriod != other.fastPeriod
                || (Double.doubleToLongBits(fastThreshold)
                        != Double.doubleToLongBits(other.fastThreshold))
                || slowPeriod != other.slowPeriod
                || (Double.doubleToLongBits(slowThreshold)
                        != Double.doubleToLongBits(other.slowThreshold))
                || !super.equals(other))
        {
            return false;
        }

        return true;
    }
}
