/*
 * Adds reference quanta and sensor output arrays to the Licor calibration data it extends; like
 * its parent, it stores and returns copies, and null stays null.
 */
package com.jalrivio.ruskin.data.calibration;

/**
 * Represents the parts of a Licor calibration specific to biospherical calibrations.
 */
public class PARBiosphericalCalibrationData extends PARLicorCalibrationData
{
	private double[] referenceQuanta;
	private double[] sensorOutput;

	public double[] getReferenceQuantaValues()
	{
		return referenceQuanta == null? null: referenceQuanta.clone();
	}

	public double[] getSensorOutputValues()
	{
		return sensorOutput == null? null: sensorOutput.clone();
	}

	public void setReferenceQuantaValues(final double[] value)
	{
		// Later changes to the caller's array do not reach this field.
		referenceQuanta = value == null? null: value.clone();
	}

	public void setSensorOutputValues(final double[] value)
	{
		sensorOutput = value == null? null: value.clone();
	}
}
