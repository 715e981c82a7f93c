/*
 * Holds the inputs for the pH calibration certificate: foil details, range and accuracy text, and
 * a low and a high calibration point, each with a reference pH, temperature, raw signal and batch.
 * Every string field starts as "" and its setter maps null to "", so those getters never return
 * null. The numeric fields stay at zero until set.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

public class OpHPhCalibrationCertificateInformation extends LandscapeCertificateInformation {

	private String calibrationRange = "";
	private String initialAccuracy = "";

	private String foilSensorCode = "";
	private double foilPKa;
	private String foilSerialNumber = "";

	/**
	 * Each point's pH and temperature are written together by setLowPoint or setHighPoint, while
	 * its raw signal and batch have separate setters.
	 */
	private double lowReferencePh;
	private double lowTemperatureCelsius;
	private long lowRawSignal;
	private String lowBatch = "";

	private double highReferencePh;
	private double highTemperatureCelsius;
	private long highRawSignal;
	private String highBatch = "";

	public String getCalibrationRange() {
		return calibrationRange;
	}

	public double getFoilPKa() {
		return foilPKa;
	}

	public String getFoilSensorCode() {
		return foilSensorCode;
	}

	public String getFoilSerialNumber() {
		return foilSerialNumber;
	}

	public String getHighBatch() {
		return highBatch;
	}

	public long getHighRawSignal() {
		return highRawSignal;
	}

	public double getHighReferencePh() {
		return highReferencePh;
	}

	public double getHighTemperatureCelsius() {
		return highTemperatureCelsius;
	}

	public String getInitialAccuracy() {
		return initialAccuracy;
	}

	public String getLowBatch() {
		return lowBatch;
	}

	public long getLowRawSignal() {
		return lowRawSignal;
	}

	public double getLowReferencePh() {
		return lowReferencePh;
	}

	public double getLowTemperatureCelsius() {
		return lowTemperatureCelsius;
	}

	/**
	 * True only when the inherited coefficients array is non-null and has at least one entry; the
	 * certificate adds its coefficients table only in that case.
	 */
	public boolean hasCoefficients() {
		if (this.getCoefficients() != null && this.getCoefficients().length>0) {
			return true;
		}
		return false;
	}

	public void setCalibrationRange(String calibrationRange) {
		this.calibrationRange = (calibrationRange != null ? calibrationRange : "");
	}

	public void setFoilPKa(double foilPKa) {
		this.foilPKa = foilPKa;
	}

	public void setFoilSensorCode(String foilSensorCode) {
		this.foilSensorCode = (foilSensorCode != null ? foilSensorCode : "");
	}

	public void setFoilSerialNumber(String foilSerialNumber) {
		this.foilSerialNumber = (foilSerialNumber != null ? foilSerialNumber : "");
	}

	public void setHighBatch(String highBatch) {
		this.highBatch = (highBatch != null ? highBatch : "");
	}

	/**
	 * Overwrites the pair together, so one value cannot be changed without restating the other.
	 */
	public void setHighPoint(double referencePh, double temperatureCelsius) {
		this.highReferencePh = referencePh;
		this.highTemperatureCelsius = temperatureCelsius;
	}

	public void setHighRawSignal(long highRawSignal) {
		this.highRawSignal = highRawSignal;
	}

	public void setInitialAccuracy(String initialAccuracy) {
		this.initialAccuracy = (initialAccuracy != null ? initialAccuracy : "");
	}

	public void setLowBatch(String lowBatch) {
		this.lowBatch = (lowBatch != null ? lowBatch : "");
	}

	public void setLowPoint(double referencePh, double temperatureCelsius) {
		this.lowReferencePh = referencePh;
		this.lowTemperatureCelsius = temperatureCelsius;
	}

	public void setLowRawSignal(long lowRawSignal) {
		this.lowRawSignal = lowRawSignal;
	}

}
