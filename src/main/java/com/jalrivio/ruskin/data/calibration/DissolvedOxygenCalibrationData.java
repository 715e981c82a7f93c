/*
 * Keeps a dissolved oxygen calibration's reference methods, reference values and voltage ratios as
 * arrays. Each array is copied on the way in and on the way out, so no caller shares storage with
 * this object, and null passes through unchanged.
 */
package com.jalrivio.ruskin.data.calibration;

public class DissolvedOxygenCalibrationData
{
	private String[]	referenceMethod;
	private double[]	reference;
	private double[]	voltageRatio;

	public double[] getReference()
	{
		return (reference == null ? null : reference.clone());
	}

	public String[] getReferenceMethod()
	{
		return (referenceMethod == null ? null : referenceMethod.clone());
	}

	public double[] getVoltageRatio()
	{
		return (voltageRatio == null ? null : voltageRatio.clone());
	}

	public void setReference( final double[] reference)
	{
		this.reference = (reference == null ? null : reference.clone());
	}

	/**
	 * Cloning a String array copies only the references, which is enough because strings are
	 * immutable.
	 */
	public void setReferenceMethod( final String[] referenceMethod)
	{
		this.referenceMethod = (referenceMethod == null ? null : referenceMethod.clone());
	}

	public void setVoltageRatio( final double[] voltageRatio)
	{
		this.voltageRatio = (voltageRatio == null ? null : voltageRatio.clone());
	}

}
