/*
 * Holds a pH calibration's reference pH, voltage ratio, measured pH and calibration error arrays.
 * Each getter returns a fresh copy and each setter stores one, so editing an array passed in or
 * handed back leaves this object untouched; null clears a field.
 */
package com.jalrivio.ruskin.data.calibration;

public class PHCalibrationData
{
	/**
	 * The four arrays are set separately, so nothing here keeps their lengths equal.
	 */
	private double[] referencePH;
	private double[] voltageRatio;
	private double[] measuredPH;
	private double[] calibrationError;

	public double[] getCalibrationError()
	{
		return (calibrationError == null ? null : calibrationError.clone());
	}

	public double[] getMeasuredPH()
	{
		return (measuredPH == null ? null : measuredPH.clone());
	}

	public double[] getReferencePH()
	{
		return (referencePH == null ? null : referencePH.clone());
	}

	public double[] getVoltageRatio()
	{
		return (voltageRatio == null ? null : voltageRatio.clone());
	}

	public void setCalibrationError( final double[] calibrationError)
	{
		this.calibrationError = (calibrationError == null ? null : calibrationError.clone());
	}

	public void setMeasuredPH( final double[] measuredPH)
	{
		this.measuredPH = (measuredPH == null ? null : measuredPH.clone());
	}

	public void setReferencePH( final double[] referencePH)
	{
		this.referencePH = (referencePH == null ? null : referencePH.clone());
	}

	public void setVoltageRatio( final double[] voltageRatio)
	{
		this.voltageRatio = (voltageRatio == null ? null : voltageRatio.clone());
	}

}
