/*
 * Holds one calibration point: the raw and calculated readings with their standard deviations, the
 * reference pressure in dbar and PSI, corrected and uncorrected errors, temperature, atmospheric
 * pressure, and the enabled, error and atmospheric-region flags. Every numeric field starts as
 * NaN, so a value not yet filled in reads as NaN rather than zero. reset returns the point to that
 * state, and resetErrors clears only the four error figures. Points sort with disabled ones first
 * and enabled ones by sample index, and clone copies each field into a new instance.
 */
package com.jalrivio.ruskin.data.pcal;

import java.util.Objects;

@SuppressWarnings("nls")
public class PCalDataPoint implements Cloneable, Comparable<PCalDataPoint> {
	/**
	 * An index of -1 marks a point with no sample assigned; the no-argument constructor and reset
	 * both leave it at -1.
	 */
	private int index = -1;

	private double rawValue = Double.NaN;
	private double rawStandardDeviation = Double.NaN;
	/**
	 * The calculated value kept before correction; it sits beside calculatedValue so that both can
	 * be shown or compared.
	 */
	private double uncorrectedCalculatedValue = Double.NaN;

	private double calculatedValue = Double.NaN;
	private double calculatedStandardDeviation = Double.NaN;
	/**
	 * The dbar and PSI reference values are stored separately, and neither setter converts or
	 * updates the other.
	 */
	private double referencePressureInDbar = Double.NaN;
	private double referencePressureInPSI = Double.NaN;
	private double referenceStandardDeviation = Double.NaN;
	private double errorInDbarCorrected = Double.NaN;
	private double errorInDbarUnCorrected = Double.NaN;
	/**
	 * The percent-of-full-scale errors are set independently of the dbar errors; nothing here
	 * derives one from the other.
	 */
	private double errorInPercentFullScaleCorrected = Double.NaN;
	private double errorInPercentFullScaleUnCorrected = Double.NaN;
	private double temperature = Double.NaN;

	private double pressureAtm = Double.NaN;
	private boolean enabled = false;
	/**
	 * A point counts as in error from construction and after reset until a caller calls
	 * setError(false).
	 */
	private boolean error = true;
	private boolean isPressureAtmRegion = false;

	/**
	 * Leaves the point disabled, with index -1 and every value NaN; clone starts from this state
	 * and then overwrites each field.
	 */
	public PCalDataPoint() {
	}

	/**
	 * Creates a new PCalDataPoint with the given index. Sets enabled to true.
	 *
	 * @param sampleIndex
	 */
	public PCalDataPoint(int sampleIndex) {
		index = sampleIndex;
		enabled = true;
	}

	/*
	 *
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		// Builds the copy through the no-argument constructor and the setters instead of
		// super.clone, so a field added later must also be copied here and restored in reset.
		PCalDataPoint info = new PCalDataPoint();
		info.setCalculatedStandardDeviation(this.getCalculatedStandardDeviation());
		info.setCalculatedValue(this.getCalculatedValue());
		info.setEnabled(this.isEnabled());
		info.setErrorInDbarCorrected(this.getErrorInDbarCorrected());
		info.setError(this.isError());
		info.setErrorInDbarUnCorrected(this.getErrorInDbarUnCorrected());
		info.setErrorInPercentFullScaleCorrected(this.getErrorInPercentFullScaleCorrected());
		info.setErrorInPercentFullScaleUnCorrected(this.getErrorInPercentFullScaleUnCorrected());
		info.setIndex(this.getIndex());
		info.setPressureAtm(this.getPressureAtm());
		info.setPressureAtmRegion(this.isPressureAtmRegion());
		info.setRawStandardDeviation(this.getRawStandardDeviation());
		info.setRawValue(this.getRawValue());
		info.setReferencePressureInDbar(this.getReferencePressureInDbar());
		info.setReferencePressureInPSI(this.getReferencePressureInPSI());
		info.setReferenceStandardDeviation(this.getReferenceStandardDeviation());
		info.setTemperature(this.getTemperature());
		info.setUncorrectedCalculatedValue(this.getUncorrectedCalculatedValue());

		return info;
	}

	public double getCalculatedStandardDeviation() {
		return calculatedStandardDeviation;
	}

	public double getCalculatedValue() {
		return calculatedValue;
	}

	public double getErrorInDbarCorrected() {
		return errorInDbarCorrected;
	}

	public double getErrorInDbarUnCorrected() {
		return errorInDbarUnCorrected;
	}

	public double getErrorInPercentFullScaleCorrected() {
		return errorInPercentFullScaleCorrected;
	}

	public double getErrorInPercentFullScaleUnCorrected() {
		return errorInPercentFullScaleUnCorrected;
	}

	public int getIndex() {
		return index;
	}

	public double getPressureAtm() {
		return pressureAtm;
	}

	public double getRawStandardDeviation() {
		return rawStandardDeviation;
	}

	public double getRawValue() {
		return rawValue;
	}

	public double getReferencePressureInDbar() {
		return referencePressureInDbar;
	}

	public double getReferencePressureInPSI() {
		return referencePressureInPSI;
	}

	public double getReferenceStandardDeviation() {
		return referenceStandardDeviation;
	}

	public double getTemperature() {
		return temperature;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isError() {
		return error;
	}

	public boolean isPressureAtmRegion() {
		return isPressureAtmRegion;
	}

	public void setCalculatedStandardDeviation(double calculatedStandardDeviation) {
		this.calculatedStandardDeviation = calculatedStandardDeviation;
	}

	public void setCalculatedValue(double calculatedValue) {
		this.calculatedValue = calculatedValue;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setErrorInDbarCorrected(double errorInDbarCorrected) {
		this.errorInDbarCorrected = errorInDbarCorrected;
	}

	public void setErrorInDbarUnCorrected(double errorInDbarUnCorrected) {
		this.errorInDbarUnCorrected = errorInDbarUnCorrected;
	}

	public void setErrorInPercentFullScaleCorrected(double errorInPercentFullScaleCorrected) {
		this.errorInPercentFullScaleCorrected = errorInPercentFullScaleCorrected;
	}

	public void setErrorInPercentFullScaleUnCorrected(double errorInPercentFullScaleUnCorrected) {
		this.errorInPercentFullScaleUnCorrected = errorInPercentFullScaleUnCorrected;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setPressureAtm(double pressureAtm) {
		this.pressureAtm = pressureAtm;
	}

	public void setPressureAtmRegion(boolean isPressureAtmRegion) {
		this.isPressureAtmRegion = isPressureAtmRegion;
	}

	public void setRawStandardDeviation(double rawStandardDeviation) {
		this.rawStandardDeviation = rawStandardDeviation;
	}

	public void setRawValue(double rawValue) {
		this.rawValue = rawValue;
	}

	public void setReferencePressureInDbar(double referencePressureInDbar) {
		this.referencePressureInDbar = referencePressureInDbar;
	}

	public void setReferencePressureInPSI(double referencePressureInPSI) {
		this.referencePressureInPSI = referencePressureInPSI;
	}

	public void setReferenceStandardDeviation(double referenceStandardDeviation) {
		this.referenceStandardDeviation = referenceStandardDeviation;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	/**
	 * Restores each field to its no-argument default, except enabled, which takes the argument.
	 * For example, reset(true) on a point with index 7 gives index -1, all values NaN, error true
	 * and enabled true.
	 */
	public void reset(boolean isEnabled) {
		index = -1;
		rawValue = Double.NaN;
		rawStandardDeviation = Double.NaN;
		uncorrectedCalculatedValue = Double.NaN;
		calculatedValue = Double.NaN;
		calculatedStandardDeviation = Double.NaN;
		referencePressureInDbar = Double.NaN;
		referencePressureInPSI = Double.NaN;
		referenceStandardDeviation = Double.NaN;
		errorInDbarCorrected = Double.NaN;
		errorInDbarUnCorrected = Double.NaN;
		errorInPercentFullScaleCorrected = Double.NaN;
		errorInPercentFullScaleUnCorrected = Double.NaN;
		temperature = Double.NaN;

		pressureAtm = Double.NaN;
		enabled = isEnabled;
		error = true;
		isPressureAtmRegion = false;
	}

	/**
	 * Only the four error figures go back to NaN; readings, reference values, the index and the
	 * flags are kept.
	 */
	public void resetErrors() {
		errorInDbarCorrected = Double.NaN;
		errorInDbarUnCorrected = Double.NaN;
		errorInPercentFullScaleCorrected = Double.NaN;
		errorInPercentFullScaleUnCorrected = Double.NaN;
	}

	@Override
	public int compareTo(PCalDataPoint o) {
		// equals is identity, so this shortcut returns 0 only for the same object; distinct
		// enabled points with the same index still reach 0 through the index comparison below.
		if (this.equals(o)) {
			return 0;
		}
		// Two enabled points order by sample index, so index 3 sorts before index 5.
		if (enabled && o.isEnabled()) {
			return index > o.getIndex() ? 1 : (index == o.getIndex() ? 0 : -1);
		} else if (enabled && !o.isEnabled()) {
			// An enabled point sorts after a disabled one, which places all disabled points first
			// in an ascending sort.
			return 1;
		} else if (!enabled && o.isEnabled()) {
			return -1;
		}
		// Two disabled points compare equal whatever their indexes, so a sort keeps no index order
		// among them.
		return 0;
	}

	public double getUncorrectedCalculatedValue() {
		return uncorrectedCalculatedValue;
	}

	public void setUncorrectedCalculatedValue(double uncorrectedCalculatedValue) {
		this.uncorrectedCalculatedValue = uncorrectedCalculatedValue;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is object identity, so two separate points with identical field values are not
		// equal.
		if (this == obj)
			return true;

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, error, errorInDbarCorrected, errorInDbarUnCorrected,
				errorInPercentFullScaleCorrected, errorInPercentFullScaleUnCorrected, index, isPressureAtmRegion,
				rawValue, rawStandardDeviation, calculatedValue, calculatedStandardDeviation, referencePressureInDbar,
				referencePressureInPSI, referenceStandardDeviation, temperature, pressureAtm);
	}

}
