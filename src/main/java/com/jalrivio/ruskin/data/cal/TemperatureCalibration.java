/*
 * Converts 24-bit thermistor counts to degrees Celsius: each compute method forms r =
 * ln(1.6777216E07 / count - 1), evaluates the cubic c0 + c1 r + c2 r² + c3 r³, and returns its
 * reciprocal minus 273.15.
 */
package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.data.calibration.ITemperatureCalibration;

public class TemperatureCalibration extends GenericCalibration implements
		ITemperatureCalibration {

	protected long time;

	public TemperatureCalibration(double c0, double c1, double c2, double c3) {
		super(c0, c1, c2, c3);
	}

	public TemperatureCalibration(double[] ds) {
		super(ds);
	}

	public TemperatureCalibration(double[] ds, long millis) {
		super(ds);
		this.time = millis;
	}

	@Override
	public double computeValueFromHex(String hex) {
        final double r = Math.log(1.6777216E07 / hexToInt(hex) - 1);

		double value = c0 + (c1 * r) + (c2 * Math.pow(r, 2))
				+ (c3 * Math.pow(r, 3));
		return 1 / value - 273.15;
	}

	@Override
	public double computeValueFromInt(int integer) {
        final double r = Math.log(1.6777216E07 / integer - 1);

		double value = c0 + (c1 * r) + (c2 * Math.pow(r, 2))
				+ (c3 * Math.pow(r, 3));
		return 1 / value - 273.15;
	}

	@Override
    public double computeValueFromVoltageRatio(double ratio) {
        // The ratio is truncated to a whole count first, so 0.5 becomes 8388608, giving r = ln(1)
        // = 0 and a result of 1 / c0 - 273.15.
        Integer integer = (int) (ratio * 1.6777216E07);

        final double r = Math.log(1.6777216E07 / integer - 1);

        double value = c0 + (c1 * r) + (c2 * Math.pow(r, 2)) + (c3 * Math.pow(r, 3));
        return 1 / value - 273.15;
    }

    @Override
	public long getCalibrationTime() {
		// Stays 0 unless the constructor taking millis was used.
		return time;
	}

}
