/*
 * Holds the per-point calibration data, core coefficients, calibration date and pressure rating
 * for an externally calibrated pressure certificate.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel;

import java.util.ArrayList;
import java.util.List;

public class ExternalLabPressureCertificateInformation extends L1PCalPDFCertificateInformation {

	private List<CalibrationModel.CalibrationData> calibrationData = new ArrayList<>();
	private double[] coreCoefficients;
	private long calibrationDate;

	public long getCalibrationDate() {
		return calibrationDate;
	}

	public void setCalibrationDate(long calibrationDate) {
		this.calibrationDate = calibrationDate;
	}

	public String getPressureRating() {
		// The rating is kept in the inherited gaugePressure field.
		return gaugePressure;
	}

	public void setPressureRating(String gaugePressure) {
		this.gaugePressure = gaugePressure;
	}

	public List<CalibrationModel.CalibrationData> getCalibrationData() {
		// Returns the list itself, so changes made by the caller are seen by every later reader.
		return calibrationData;
	}

	public double[] getCoreCoefficients() {
		// Returns a copy. It throws NullPointerException if no coefficients have been set yet.
		return coreCoefficients.clone();
	}

	public void setCalibrationData(List<CalibrationModel.CalibrationData> calibrationData) {
		this.calibrationData = calibrationData;
	}

	public void setCoreCoefficients(double[] coreCoefficients) {
		// Stores a copy, so later edits to the caller's array have no effect. A null argument
		// throws NullPointerException.
		this.coreCoefficients = coreCoefficients.clone();
	}
}
