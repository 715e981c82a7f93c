/*
 * Converts between a raw count or voltage ratio and a temperature in degrees Celsius. The count
 * gives r = ln(1073741824 / count − 1), and the coefficient polynomial in r gives a reciprocal
 * kelvin value. The inverse path runs these steps backwards through the superclass.
 */
package com.jalrivio.ruskin.data.logger2.calibration;

import com.jalrivio.ruskin.data.calibration.ITemperatureCalibration;

public class L2TemperatureCalibration extends L2GenericCalibration implements ITemperatureCalibration {

    public L2TemperatureCalibration(double[] coefficients) {
        // Uses the current time, no correction data, equation "tmp" and channel index -1, so
        // computeVoltageRatio(double[]) on such an object reads data[-2] and throws.
        this(System.currentTimeMillis(), coefficients, new double[0], new int[0], "tmp", -1);
    }

    public L2TemperatureCalibration(long time, double[] c, double[] x, int[] n, String equation, int channelIndex) {
        super(time, c, x, n, equation, channelIndex);
    }

    public double computeValueFromInt(int integer, double[] data) {
        // Example: a ratio of 0.5 gives count 536870912 and r = ln 1 = 0, so only c[0] counts and
        // the result is 1/c[0] − 273.15. The data argument is not used.
        double r = Math.log(1073741824d / integer - 1);

        double result = 0;
        for (int i = 0; i < c.length; i++) {
            result = result + c[i] * Math.pow(r, i);
        }

        result = 1 / result - 273.15;
        return result;
    }

    @Override
    public double computeValueFromVoltageRatio(double value) {
        // The cast truncates toward zero before the count is used.
        int integer = (int) (value * 1073741824d);
        return computeValueFromInt(integer, null);
    }

    public double computeValueFromVoltageRatio(double value, double[] data) {
        return computeValueFromVoltageRatio(value);
    }

    public double computeVoltageRatio(double[] data) {
        return computeVoltageRatioFromMeasured(data[getChannelIndex() - 1]);
    }

    @Override
    public double computeVoltageRatioFromMeasured(double measured) {
        if (c == null) {
            return Double.NaN;
        }

        measured = 1 / (measured + 273.15);
        measured = super.computeVoltageRatioFromMeasured(measured);
        // 1/(e^x + 1) undoes the forward step r = ln(1/ratio − 1), applied after Celsius was
        // turned into reciprocal kelvin.
        return 1 / (Math.exp(measured) + 1);
    }
}
