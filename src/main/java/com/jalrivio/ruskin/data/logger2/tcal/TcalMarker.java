/*
 * Describes one calibration plateau. It holds where the plateau starts in the channel data, its
 * start time and duration, the SPRT and logger averages with their RMS, a residual and an enabled
 * flag. As a CalibrationDataPoint the reference value is the SPRT average, the raw value is the
 * logger average, and the calibrated value is the SPRT average plus the residual. Markers sort by
 * reference value, so a sorted list runs from the coldest to the warmest plateau.
 */
package com.jalrivio.ruskin.data.logger2.tcal;

import com.jalrivio.ruskin.data.logger2.dataset.CalibrationDataPoint;

public class TcalMarker implements CalibrationDataPoint, Comparable<TcalMarker>
{
    private int id;
    /**
     * New markers start enabled.
     */
    private boolean isEnabled = true;
    private int immersionID;
    private long startTime;
    private long duration;
    private double sprtAverage;
    private double sprtRMS;
    private double loggerAverage;
    private double loggerRMS;
    private int channelDataIndex;
    private double residual;

    public TcalMarker()
    {

    }

    /**
     * Sets only the reference value, which is enough for compareTo and toString.
     */
    public TcalMarker(final double sprtAverage)
    {
        this.sprtAverage = sprtAverage;
    }

    public long getDuration()
    {
        return this.duration;
    }

    /**
     * startTime is in milliseconds and duration in seconds. For example, a start of 10000 with a
     * duration of 60 gives 10000 + 60 * 1000 = 70000.
     */
    public long getEndTime()
    {
        return startTime + duration * 1000L;
    }

    public int getId()
    {
        return id;
    }

    public int getImmersionID()
    {
        return this.immersionID;
    }

    /**
     * getIndex and setIndex read and write channelDataIndex.
     */
    public int getIndex()
    {
        return this.channelDataIndex;
    }

    public double getLoggerAverage()
    {
        return this.loggerAverage;
    }

    public double getLoggerRMS()
    {
        return this.loggerRMS;
    }

    public double getResidual()
    {
        return this.residual;
    }

    public double getSprtAverage()
    {
        return this.sprtAverage;
    }

    public double getSprtRMS()
    {
        return this.sprtRMS;
    }

    public long getStartTime()
    {
        return this.startTime;
    }

    public boolean isEnabled()
    {
        return this.isEnabled;
    }

    public void setDuration(final long duration)
    {
        this.duration = duration;
    }

    public void setEnabled(final boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public void setImmersionID(final int immersionID)
    {
        this.immersionID = immersionID;
    }

    public void setIndex(final int index)
    {
        this.channelDataIndex = index;
    }

    public void setLoggerAverage(final double loggerAverage)
    {
        this.loggerAverage = loggerAverage;
    }

    public void setLoggerRMS(final double loggerRMS)
    {
        this.loggerRMS = loggerRMS;
    }

    public void setResidual(final double residual)
    {
        this.residual = residual;
    }

    public void setSprtAverage(final double sprtAverage)
    {
        this.sprtAverage = sprtAverage;
    }

    public void setSprtRMS(final double sprtRMS)
    {
        this.sprtRMS = sprtRMS;
    }

    public void setStartTime(final long startTime)
    {
        this.startTime = startTime;
    }

    @Override
    public double getReferenceValue()
    {
        return this.getSprtAverage();
    }

    @Override
    public double getCalibrationResidual()
    {
        return this.getResidual();
    }

    @Override
    public double getAverageRawValue()
    {
        return this.getLoggerAverage();
    }

    @Override
    public double getAverageCalibratedValue()
    {
        // For example, an SPRT average of 20.000 with a residual of -0.003 gives 19.997.
        return this.getSprtAverage() + this.getResidual();
    }

    @Override
    public int compareTo(final TcalMarker o)
    {
        // Markers with equal SPRT averages compare as 0 even when their other fields differ, so
        // sorting cannot tell them apart.
        return Double.compare(getReferenceValue(), o.getReferenceValue());
    }

    @Override
    public String toString()
    {
        // Prints only the SPRT average, so markers with the same average look identical in logs.
        return Double.toString(this.getReferenceValue());
    }

}
