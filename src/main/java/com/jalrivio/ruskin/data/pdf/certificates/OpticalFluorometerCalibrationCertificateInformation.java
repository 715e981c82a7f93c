/*
 * Narrows fluorometer certificate information to hold OpticalFluorometerCalibrationData and an
 * equation string.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.FluorometerCalibrationData;
import com.jalrivio.ruskin.data.calibration.OpticalFluorometerCalibrationData;

import java.util.Optional;

public class OpticalFluorometerCalibrationCertificateInformation extends FluorometerCalibrationCertificateInformation {

	private OpticalFluorometerCalibrationData data;
	private String equation;

	@Override
	public OpticalFluorometerCalibrationData getData() {
		return data;
	}

	public String getEquation() {
		return equation;
	}

	@Override
	public void setData(FluorometerCalibrationData data) {
		// The cast throws ClassCastException for any other FluorometerCalibrationData subtype,
		// while null passes through.
		this.data = (OpticalFluorometerCalibrationData) data;
	}

	public void setEquation(String equation) {
		this.equation = equation;
	}

	/**
	 * The tolerance is not stored in this class, so setData must come first or the value is lost.
	 */
	public void setToleranceValue(float value) {
		// Data may not have been set yet.
		Optional.ofNullable(data).ifPresent(d -> d.setToleranceValue(value));
	}

}
