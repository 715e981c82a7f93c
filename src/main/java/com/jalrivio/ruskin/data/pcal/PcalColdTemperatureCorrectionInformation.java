/*
 * Holds the values of one plateau of a cold temperature-correction run: its index, enabled flag,
 * reference pressure in dbar and psi with its standard deviation, the measured standard deviation,
 * a fitted slope and an error flag, on top of the values kept by the base class. The doubles start
 * as NaN and the index as -1 until a setter or the indexed constructor fills them. The class has
 * no logic beyond get and set, and clone rebuilds a copy through the setters.
 */
package com.jalrivio.ruskin.data.pcal;

public class PcalColdTemperatureCorrectionInformation extends PcalTemperatureCorrectionInformation implements Cloneable{
	
	/**
	 * Index of the plateau
	 */
	private int index = -1;
	/**
	 * A plateau can be enabled or disabled
	 */
	private boolean enabled = true;

	/**
	 * the given reference pressure (in dbar) during the plateau
	 */
	private double referencePressureInDbar = Double.NaN;
	
	/**
	 * the standard deviation  of the given reference during the plateau
	 */
	private double referenceStandardDeviation = Double.NaN;
	
	/**
	 * the given reference pressure (in psi) during the plateau
	 */
	private double referencePressureInPSI = Double.NaN;
	
	/**
	 * the standard deviation  of the measured voltage ratio during the plateau
	 */
	private double measuredStandardDeviation = Double.NaN;
	
	/**
	 * The calculated slope of the pressure vs. temperature trend lines
	 * 	within each plateau(in dbar/ºC)
	 */
	private double slope = Double.NaN;
	
	/**
	 * Carried into copies by clone and otherwise changed only through setHasErrors.
	 */
	private boolean hasErrors = false;
	
	/**
	 * @wbp.parser.constructor
	 */
	public PcalColdTemperatureCorrectionInformation() {
		// The no-argument form starts disabled, unlike the field default, so code that skips
		// disabled plateaus ignores such an object until setEnabled(true) is called.
		enabled = false;
	}
	
	/**
	 * An indexed plateau starts enabled.
	 */
	public PcalColdTemperatureCorrectionInformation(int index) {
		this.index = index;
		this.enabled = true;
	}
	
	@Override
	public Object clone() {
		// Builds the copy with the same index, then overwrites enabled from this object, so a
		// disabled plateau stays disabled in the copy.
		PcalColdTemperatureCorrectionInformation obj = new PcalColdTemperatureCorrectionInformation(getIndex());
		obj.setEnabled(isEnabled());
		obj.setReferencePressureInDbar(getReferencePressureInDbar());
		// These accessors come from the base class, so the values it keeps are carried into the
		// copy as well.
		obj.setAtmPressure(getAtmPressure());
		obj.setBathTemperature(getBathTemperature());
		obj.setCalculatedPressure(getCalculatedPressure());
		obj.setCorrectedErrorInDbar(getCorrectedErrorInDbar());
		obj.setCorrectedErrorInFullScale(getCorrectedErrorInFullScale());
		obj.setMeasuredStandardDeviation(getMeasuredStandardDeviation());
		obj.setNonCorrectedErrorInDbar(getNonCorrectedErrorInDbar());
		obj.setNonCorrectedErrorinFullScale(getNonCorrectedErrorInFullScale());
		obj.setPressureVoltageRatio(getPressureVoltageRatio());
		obj.setReferencePressureInDbar(getReferencePressureInDbar());
		obj.setReferencePressureInPSI(getReferencePressureInPSI());
		obj.setReferenceStandardDeviation(getReferenceStandardDeviation());
		obj.setSlope(getSlope());
		obj.setHasErrors(hasErrors());
		return obj;
	}
	public int getIndex() {
		return index;
	}

	public double getMeasuredStandardDeviation() {
		return measuredStandardDeviation;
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

	public double getSlope() {
		return slope;
	}

	public boolean hasErrors() {
		return hasErrors;
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setHasErrors(boolean b) {
		this.hasErrors  = b;		
	}

	public void setIndex(int i) {
		index = i;		
	}

	public void setMeasuredStandardDeviation(double measuredStandardDeviation) {
		this.measuredStandardDeviation = measuredStandardDeviation;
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
	
	public void setSlope(double slope) {
		this.slope = slope;
	}

	
	
}
