/*
 * Holds one sample of a radiometer calibration: its measured values, the values computed from
 * them, and flags for error, enabled, valid full scale and a fixed zero-corrected voltage ratio.
 * Values not yet known are kept as NaN.
 */
package com.jalrivio.ruskin.calibration.radiometer;

public class CalibrationPoint {

	private int sampleIndex;
	private double temperature;
	private double referenceValue;
	private double voltageRatio;
	private double calculatedValue;
	private double uncorrectedValue;
	private double residual;
	private double standardDeviation;
	private double fullScaleValue;
	private boolean hasError;
	private boolean isEnabled;
	private boolean validFullScale;
	private boolean fixedZeroCorrectedVoltageRatio;

	/**
	 * A new point starts with every measured and computed value at NaN, with the error flag set
	 * and the point disabled. It therefore counts as unusable until its values and flags are set.
	 * The sample index starts at 1.
	 */
	public CalibrationPoint() {
		sampleIndex = 1;
		temperature = Double.NaN;
		referenceValue = Double.NaN;
		voltageRatio = Double.NaN;
		calculatedValue = Double.NaN;
		uncorrectedValue = Double.NaN;
		residual = Double.NaN;
		standardDeviation = Double.NaN;
		fullScaleValue = Double.NaN;
		hasError = true;
		isEnabled = false;
		validFullScale = false;
		fixedZeroCorrectedVoltageRatio = false;
	}

	/**
	 * Standard deviation and full-scale value start as NaN because this constructor does not take
	 * them. The valid-full-scale and fixed-zero-corrected flags keep Java's default of false.
	 */
	public CalibrationPoint(final int sampleIndex, final double temperature, final double referenceValue, final double voltageRatio, final double calculatedValue, final double uncorrectedValue, final double residual,
			final boolean hasError, final boolean isEnabled) {
		standardDeviation = Double.NaN;
		fullScaleValue = Double.NaN;
		this.sampleIndex = sampleIndex;
		this.temperature = temperature;
		this.referenceValue = referenceValue;
		this.voltageRatio = voltageRatio;
		this.calculatedValue = calculatedValue;
		this.uncorrectedValue = uncorrectedValue;
		this.residual = residual;
		this.hasError = hasError;
		this.isEnabled = isEnabled;
	}

	public double getCalculatedValue() {
		return calculatedValue;
	}

	public double getFullScaleValue() {
		return fullScaleValue;
	}

	public double getReferenceValue() {
		return referenceValue;
	}

	public double getResidual() {
		return residual;
	}

	public int getSampleIndex() {
		return sampleIndex;
	}

	public double getStandardDeviation() {
		return standardDeviation;
	}

	public double getTemperature() {
		return temperature;
	}

	public double getUncorrectedValue() {
		return uncorrectedValue;
	}

	public double getVoltageRatio() {
		return voltageRatio;
	}

	public boolean hasError() {
		return hasError;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isFixedZeroCorrectedVoltageRatio() {
		return fixedZeroCorrectedVoltageRatio;
	}

	public boolean isValidFullScale() {
		return validFullScale;
	}

	public void setCalculatedValue(final double calculatedValue) {
		this.calculatedValue = calculatedValue;
	}

	public void setFixedZeroCorrectedVoltageRatio(final boolean fixedZeroCorrectedVoltageRatio) {
		this.fixedZeroCorrectedVoltageRatio = fixedZeroCorrectedVoltageRatio;
	}

	public void setFullScaleValue(final double fullScaleValue) {
		this.fullScaleValue = fullScaleValue;
	}

	/**
	 * The error flag is stored just as given. Nothing here checks it against the NaN state of the
	 * values.
	 */
	public void setHasError(final boolean error) {
		hasError = error;
	}

	/**
	 * The enabled flag is independent of the error flag, so a point can be enabled and in error at
	 * once.
	 */
	public void setIsEnabled(final boolean enabled) {
		isEnabled = enabled;
	}

	public void setIsValidFullScale(final boolean validFullScale) {
		this.validFullScale = validFullScale;
	}

	public void setReferenceValue(final double referenceValue) {
		this.referenceValue = referenceValue;
	}

	public void setResidual(final double residual) {
		this.residual = residual;
	}

	public void setSampleIndex(final int sampleIndex) {
		this.sampleIndex = sampleIndex;
	}

	public void setStandardDeviation(final double standardDeviation) {
		this.standardDeviation = standardDeviation;
	}

	public void setTemperature(final double temperature) {
		this.temperature = temperature;
	}

	public void setUncorrectedValue(final double uncorrectedValue) {
		this.uncorrectedValue = uncorrectedValue;
	}

	public void setVoltageRatio(final double voltageRatio) {
		this.voltageRatio = voltageRatio;
	}
}
