package com.jalrivio.ruskin.data.calibration;

/**
 * Interface used for temperature based calibrations, like the conductivity and temperature calibrations.
* Takes the voltage ratio used for the temperature/calibration and has functionality
 * for returning it as an applied value from the equation built from the formula and the coefficients.
 */
public interface ITemperatureCalibration
{

	/**
	 * Calculates and returns the value for this calibration object using the provided voltage ratio and it's
	 * coefficients.
	 *
	 * @param voltageRatio
	 * 		The voltage ratio used to calculate the value.
	 * @return The calculated value.
	 */
	public double computeValueFromVoltageRatio(double voltageRatio);

	/**
	 * @return The time this calibration was stored in milliseconds.
	 */
	public long getCalibrationTime();


}
