package com.jalrivio.ruskin.data.calibration;

/**
 * Holds the per-point arrays of a conductivity calibration. Each array is copied on the way in and
 * out, so callers never share storage with this object, and nothing checks that the arrays have
 * equal lengths.
 */
public class ConductivityCalibrationData
{
	private double[] referenceResistance;
	private double[] referenceConductivity;
	private double[] voltageRatio;
	private double[] measuredConductivity;
	private double[] calibrationError;

	/**
	 * Returns a duplicate of the Calibration Errors array.
	 *
	 * @return A duplicate of the list of Calibration Errors. Returns null if not set.
	 */
	public double[] getCalibrationError()
	{
		// A fresh copy is returned on every call, so edits to the result do not change the stored
		// errors, and repeated calls in a loop allocate each time.
		return calibrationError == null? null : calibrationError.clone();
	}

	/**
	 * Returns a duplicate of the Conductivity values measured during the calibration process.
	 *
	 * @return A duplicate of the list of the measured Conductivity values. Returns null if not set.
	 */
	public double[] getMeasuredConductivity()
	{
		return measuredConductivity == null? null : measuredConductivity.clone();
	}

	/**
	 * Returns a duplicate of the Reference Conductivity values used during the calibration process.
	 *
	 * @return A duplicate of the list of the Reference Conductivity values. Returns null if not set.
	 */
	public double[] getReferenceConductivity()
	{
		return referenceConductivity == null? null : referenceConductivity.clone();
	}

	/**
	 * Returns a duplicate of the Reference Resistance values used during the calibration process.
	 *
	 * @return A duplicate of the list of the Reference Resistance values. Returns null if not set.
	 */
	public double[] getReferenceResistance()
	{
		return referenceResistance == null? null : referenceResistance.clone();
	}

	/**
	 * Returns a duplicate of the Voltage Ratio values used in the calibration process.
	 *
	 * @return A duplicate of the list of the Voltage Ratio values. Returns null if not set.
	 */
	public double[] getVoltageRatio()
	{
		return voltageRatio == null? null : voltageRatio.clone();
	}

	/**
	 * Stores a duplicate of the passed in values.
	 *
	 * @param calibrationError
	 *            The list of Calibration Error values to set. Use null to remove the values from memory.
	 */
	public void setCalibrationError(final double[] calibrationError)
	{
		// Copying here means later changes to the caller's array do not reach this object; passing
		// null clears the field rather than throwing.
		this.calibrationError = calibrationError == null? null : calibrationError.clone();
	}

	/**
	 * Stores a duplicate of the passed in values.
	 *
	 * @param measuredConductivity
	 *            The list of the measured Conductivity values to set. Use null to remove the values from memory.
	 */
	public void setMeasuredConductivity(final double[] measuredConductivity)
	{
		this.measuredConductivity = measuredConductivity == null? null : measuredConductivity.clone();
	}

	/**
	 * Stores a duplicate of the passed in values.
	 *
	 * @param referenceConductivity
	 *            The list of the Reference Conductivity values to set. Use null to remove the values from memory.
	 */
	public void setReferenceConductivity(final double[] referenceConductivity)
	{
		this.referenceConductivity = referenceConductivity == null? null : referenceConductivity.clone();
	}

	/**
	 * Stores a duplicate of the passed in values.
	 *
	 * @param referenceResistance
	 *            The list of the Reference Resistance values to set. Use null to remove the values from memory.
	 */
	public void setReferenceResistance(final double[] referenceResistance)
	{
		this.referenceResistance = referenceResistance == null? null : referenceResistance.clone();
	}

	/**
	 * Stores a duplicate of the passed in values.
	 *
	 * @param voltageRatio
	 *            The list of the Voltage Ratio values to set. Use null to remove the values from memory.
	 */
	public void setVoltageRatio(final double[] voltageRatio)
	{
		this.voltageRatio = voltageRatio == null? null : voltageRatio.clone();
	}

}
