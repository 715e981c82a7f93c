/*
 * Holds one regime of a regime schedule: its index, the boundary beyond which it applies, its bin
 * size and its sampling period in milliseconds. Instances are built from explicit values, from a
 * RegimeConfiguration, or from an index alone with defaults for the rest. equals and hashCode both
 * use all four fields.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;

/**
 * A regime, with a sampling period which applies beyond a boundary.
 *
 */
public class Regime
{
    /**
     * Bin size of the regime.
     */
    private double binSize = 1.0;

    /**
     * The boundary after which this regime applies.
     */
    private int boundary = 0;

    /**
     * Has no default; every constructor sets it, and RegimeSchedule.getRegime looks regimes up by
     * it.
     */
    private int index;

    /**
     * Time between samples.
     */
    private long samplingPeriod = 166;

    /**
     * Only the index is set; the boundary stays 0, the bin size 1.0 and the period 166 ms.
     */
    public Regime(final Integer index)
    {
        this.index = index;
    }

    /**
     * The boxed arguments are unboxed on assignment, so passing null for any of them throws
     * NullPointerException.
     */
    public Regime(final Integer index, final Integer boundary, final Double binSize, final Long samplingPeriod)
    {
        this.index = index;
        this.boundary = boundary;
        this.binSize = binSize;
        this.samplingPeriod = samplingPeriod;
    }

    public Regime(final RegimeConfiguration regimeConfiguration)
    {
        this.index = regimeConfiguration.getIndex();
        this.boundary = regimeConfiguration.getBoundary();
        this.binSize = regimeConfiguration.getBinSize();
        this.samplingPeriod = regimeConfiguration.getSamplingPeriod();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        final Regime other = (Regime) obj;

        // Compared by bit pattern, so NaN equals NaN and 0.0 differs from -0.0, consistent with
        // hashCode.
        if (Double.doubleToLongBits(binSize) != Double.doubleToLongBits(other.binSize))
        {
            return false;
        }

        if (boundary != other.boundary)
        {
            return false;
        }

        if (index != other.index)
        {
            return false;
        }

        if (samplingPeriod != other.samplingPeriod)
        {
            return false;
        }

        return true;
    }

    public double getBinSize()
    {
        return binSize;
    }

    public int getBoundary()
    {
        return boundary;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Gets the sampling period, measured in milliseconds.
     *
     * @return Sampling period.
     */
    public long getSamplingPeriod()
    {
        return samplingPeriod;
    }

    @Override
    public int hashCode()
    {
        // Combines the four fields with the usual multiply-by-31 scheme. Each 64-bit value is
        // folded to an int by XORing its high and low halves. For example, the default period of
        // 166 contributes 166, since its high half is zero.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(binSize);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + boundary;
        result = prime * result + index;
        result = prime * result + (int) (samplingPeriod ^ (samplingPeriod >>> 32));
        return result;
    }

    public void setBinSize(final double binSize)
    {
        this.binSize = binSize;
    }

    public void setBoundary(final int boundary)
    {
        this.boundary = boundary;
    }

    public void setIndex(final int index)
    {
        this.index = index;
    }

    /**
     * Sets the sampling period, measured in milliseconds.
     *
     * @param samplingPeriod
     *            Sampling period.
     */
    public void setSamplingPeriod(final long samplingPeriod)
    {
        this.samplingPeriod = samplingPeriod;
    }
}
