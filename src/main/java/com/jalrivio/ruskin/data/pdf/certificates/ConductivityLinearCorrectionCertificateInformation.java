/*
 * Carries what a linear-correction conductivity certificate reads beyond the general fields: an
 * equation name, core and correction coefficients, calibration points, instrument text and the
 * logging start time. Coefficient arrays are copied on every set and get, while the calibration
 * list is stored and returned as is.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel;

import java.util.ArrayList;
import java.util.List;

public class ConductivityLinearCorrectionCertificateInformation extends GeneralCalibrationCertificateInformation {

	private String equation;

	private double[] coreCoefficients;

	private double[] correctionCoefficients;

	/**
	 * Starts empty, so a certificate built before it is set has no data rows and an empty plot;
	 * the setter stores the caller's list itself, which is then shared.
	 */
	private List<CalibrationModel.CalibrationData> calibrationData = new ArrayList<>();

	private String instrumentInfo;

	private long loggingStart;

	public List<CalibrationModel.CalibrationData> getCalibrationData() {
		return calibrationData;
	}

	public double[] getCoreCoefficients() {
		// Copied on each read; throws NullPointerException if setCoreCoefficients was never
		// called, and the correction getter behaves the same way.
		return coreCoefficients.clone();
	}

	public double[] getCorrectionCoefficients() {
		return correctionCoefficients.clone();
	}

	public String getEquation() {
		return equation;
	}

	public String getInstrumentInfo() {
		return instrumentInfo;
	}

	public String getLoggerSerial() {
		// Same value as the base class serial number; the certificate uses it in its title and
		// subject.
		return getSerialNumber();
	}

	public long getLoggingStart() {
		return loggingStart;
	}

	public void setCalibrationData(final List<CalibrationModel.CalibrationData> calibrationData) {
		this.calibrationData = calibrationData;
	}

	public void setCoreCoefficients(final double[] coreCoefficients) {
		this.coreCoefficients = coreCoefficients.clone();
	}

	public void setCorrectionCoefficients(final double[] correctionCoefficients) {
		this.correctionCoefficients = correctionCoefficients.clone();
	}

	public void setEquation(final String equation) {
		this.equation = equation;
	}

	public void setInstrumentInfo(final String instrumentInfo) {
		this.instrumentInfo = instrumentInfo;
	}

	public void setLoggingStart(final long loggingStart) {
		this.loggingStart = loggingStart;
	}
}
