/*
 * Calibration point that also holds the reading before temperature correction, through a plain
 * getter and setter.
 */
package com.jalrivio.ruskin.calibration.radiometer;

public class RadiometerTemperatureCorrectionInformation extends CalibrationPoint {
	private double uncorrectedValue;

	public double getUncorrectedValue() {
		return uncorrectedValue;
	}

	public void setUncorrectedValue(double uncorrectedValue) {
		this.uncorrectedValue = uncorrectedValue;
	}
}
