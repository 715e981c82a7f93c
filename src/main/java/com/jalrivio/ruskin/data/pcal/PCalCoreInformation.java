package com.jalrivio.ruskin.data.pcal;

/*
 * Holds the information each plateau of a core PCal calibration
 */
public class PCalCoreInformation implements Cloneable {
	
	/**
	 * Index of the plateau
	 */
	private int index = -1;

	/**
	 * the measured P-sensor voltage ratio during the plateau
	 */
	private double measuredVoltageRatio = Double.NaN;

	/**
	 * the standard deviation  of the measured voltage ratio during the plateau
	 */
	private double measuredStandardDeviation = Double.NaN;

	/**
	 * the given reference pressure (in dbar) during the plateau
	 */
	private double referencePressureInDbar = Double.NaN;

	/**
	 * the given reference pressure (in psi) during the plateau
	 */
	private double referencePressureInPSI = Double.NaN;

	/**
	 * the standard deviation  of the given reference during the plateau
	 */
	private double referenceStandardDeviation = Double.NaN;

	/**
	 * the residuals during the plateau, in dbar
	 */
	private double residuals = Double.NaN;

	/**
	 * the residuals during the plateau, in % FS
	 */
	private double residualsPercentFullScale = Double.NaN;
	
	/**
	 * A plateau can be enabled or disabled
	 */
	private boolean enabled = true;
	

	/**
	 * Is this core plateau a vent region ?
	 */
	private boolean isVentRegion = false;
	

	/**
	 * Error flag for this plateau. It defaults to false and is changed only through setHasErrors.
	 */
	private boolean hasErrors = false;
	

	/**
	 * @wbp.parser.constructor
	 */
	public PCalCoreInformation() {
		this.enabled = false;
	}
	/**
	 * A plateau built with an index keeps the field default of enabled = true.
	 */
	public PCalCoreInformation(int index) {
		this.index = index;
	}

	
	@Override
	public Object clone() {
		// The copy starts from the no-arg constructor, which disables it, so setEnabled has to run
		// to restore the source's enabled state.
		PCalCoreInformation obj = new PCalCoreInformation();
		obj.setEnabled(isEnabled());
		obj.setIndex(getIndex());
		obj.setMeasuredStandardDeviation(getMeasuredStandardDeviation());
		obj.setMeasuredVoltageRatio(getMeasuredVoltageRatio());
		obj.setReferencePressureInDbar(getReferencePressureInDbar());
		obj.setReferencePressureInPSI(getReferencePressureInPSI());
		obj.setReferenceStandardDeviation(getReferenceStandardDeviation());
		obj.setResiduals(getResiduals());	
		obj.setIsVentRegion(isVentRegion());
		obj.setHasErrors(hasErrors());
		obj.setResidualsInPercentFullScale(getResidualsInPercentFullScale());
		return obj;
	}
	
	public int getIndex() {
		return index;
	}

	public double getMeasuredStandardDeviation() {
		return measuredStandardDeviation;
	}


	public double getMeasuredVoltageRatio() {
		return measuredVoltageRatio;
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

	public double getResiduals() {
		return residuals;
	}

	public double getResidualsInPercentFullScale() {
		return residualsPercentFullScale;
	}


	public boolean hasErrors() {
		return hasErrors;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVentRegion() {
		return isVentRegion;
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

	public void setIsVentRegion(boolean ventRegion) {
		this.isVentRegion = ventRegion;
		
	}
	
	public void setMeasuredStandardDeviation(double measuredStandardDeviation) {
		this.measuredStandardDeviation = measuredStandardDeviation;
	}

	public void setMeasuredVoltageRatio(double measuredVoltageRatio) {
		this.measuredVoltageRatio = measuredVoltageRatio;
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

	public void setResiduals(double residuals) {
		this.residuals = residuals;
	}

	public void setResidualsInPercentFullScale(
			double residualsPercentFullScale) {
		this.residualsPercentFullScale = residualsPercentFullScale;
	}
}
