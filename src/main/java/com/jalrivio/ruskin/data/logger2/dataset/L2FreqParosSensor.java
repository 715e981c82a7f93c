/*
 * Models a sensor that carries an optional calibration. Cloning gives the clone the calibration's
 * copy(), and equality is decided by the serial number and the calibration coefficient arrays.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;

import java.util.Arrays;
import java.util.Map;

public class L2FreqParosSensor extends AbstractL2Sensor {
	
	private IL2Calibration calibration;

	public L2FreqParosSensor(String serial, int index) {
		super(serial, index);
	}
	
	public L2FreqParosSensor(Map<String, String> parameters, int index) {
		super(parameters, index);
	}
	
	@Override
	public Object clone() {
		L2FreqParosSensor cloned = (L2FreqParosSensor) super.clone();
		// Gives the clone the result of calibration.copy() in place of this sensor's calibration
		// reference; a null calibration is left as it is.
		if (calibration != null) cloned.setCalibration(calibration.copy());
		return cloned;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		// Requires an exact class match, so a subclass instance never equals an L2FreqParosSensor.
		if (obj.getClass() != getClass()) return false;
		
		L2FreqParosSensor rhs = (L2FreqParosSensor) obj;
		// The index is not compared, so two sensors with the same serial and calibration arrays
		// are equal whatever their indices.
		if (!getSerial().equals(rhs.getSerial())) return false;
		// A sensor without a calibration only equals another sensor without a calibration.
		if (calibration == null || rhs.getCalibration() == null) return calibration == rhs.getCalibration();
		// Arrays.equals compares element by element, and two null arrays count as equal.
		if (!Arrays.equals(calibration.getCoreCoefficients(), rhs.getCalibration().getCoreCoefficients())) return false;
		if (!Arrays.equals(calibration.getCorrectionCoefficients(), rhs.getCalibration().getCorrectionCoefficients())) return false;
		if (!Arrays.equals(calibration.getCorrectionChannelIndices(), rhs.getCalibration().getCorrectionChannelIndices())) return false;

		return true;
	}
	
	public IL2Calibration getCalibration() {
		return calibration;
	}

	public void setCalibration(IL2Calibration calibration) {
		this.calibration = calibration;
	}
	
}
