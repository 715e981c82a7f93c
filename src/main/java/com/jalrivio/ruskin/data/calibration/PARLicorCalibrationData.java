/*
 * Holds a PAR Licor calibration's reference values, voltage ratios and reference types as arrays,
 * each copied on every get and set so outside edits never reach the stored data; null clears a
 * field and is returned as null.
 */
package com.jalrivio.ruskin.data.calibration;

public class PARLicorCalibrationData
{
	private double[] referenceValue;
	private double[] voltageRatio;
	private String[] referenceType;

	public String[] getReferenceType()
	{
		return referenceType == null? null: referenceType.clone();
	}

	public double[] getReferenceValues()
	{
		return referenceValue == null? null: referenceValue.clone();
	}

	public double[] getVoltageRatio()
	{
		return voltageRatio == null? null: voltageRatio.clone();
	}

	public void setReferenceType(final String[] referenceType)
	{
		this.referenceType = referenceType == null? null: referenceType.clone();
	}

	/**
	 * Named in the singular, yet it fills the array read by getReferenceValues.
	 */
	public void setReferenceValue(final double[] value)
	{
		referenceValue = value == null? null: value.clone();
	}

	public void setVoltageRatio(final double[] voltageRatio)
	{
		this.voltageRatio = voltageRatio == null? null: voltageRatio.clone();
	}
}
