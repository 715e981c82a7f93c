package com.jalrivio.ruskin.database.sqlite.usage;

/**
 * Recorded for each calibration written to an instrument channel: the first four core
 * coefficients. A coefficient the calibration does not have is NaN.
 */
public class CalibrationEvent extends InstrumentEvent
{
    private int channelIndex;
    private double c0 = Double.NaN;
    private double c1 = Double.NaN;
    private double c2 = Double.NaN;
    private double c3 = Double.NaN;

    public CalibrationEvent()
    {
        eventType = DiagnosticsTableEnum.CALIBRATION;
    }

    public CalibrationEvent(String serial, long calibrationTime, int channelIndex, double[] coefficients)
    {
        eventType = DiagnosticsTableEnum.CALIBRATION;
        this.serial = serial;
        this.timeStamp = calibrationTime;
        this.channelIndex = channelIndex;
        // With null coefficients, all four stay NaN.
        if (coefficients != null)
        {
            c0 = coefficient(coefficients, 0);
            c1 = coefficient(coefficients, 1);
            c2 = coefficient(coefficients, 2);
            c3 = coefficient(coefficients, 3);
        }
    }

    private static double coefficient(double[] coefficients, int index)
    {
        // Example: coefficients {1.0, 2.0} give c0 = 1.0, c1 = 2.0, and NaN for c2 and c3.
        // Coefficients past the fourth are not recorded.
        return index < coefficients.length ? coefficients[index] : Double.NaN;
    }

    public int getChannelIndex()
    {
        return channelIndex;
    }

    public double getC0()
    {
        return c0;
    }

    public double getC1()
    {
        return c1;
    }

    public double getC2()
    {
        return c2;
    }

    public double getC3()
    {
        return c3;
    }
}
