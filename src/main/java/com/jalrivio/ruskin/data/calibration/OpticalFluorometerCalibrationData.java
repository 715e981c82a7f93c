package com.jalrivio.ruskin.data.calibration;

/**
 * Adds two tolerance values to the fluorometer data; they are plain floats that default to 0.0 and
 * are not range checked.
 */
public class OpticalFluorometerCalibrationData extends FluorometerCalibrationData
{
	private float tolerancePercent;
	private float toleranceValue;

	/**
	 * Construcor to set this instances values.
	 *
	 * @param referenceMethod
	 * 		The list of reference Methods.
	 * @param referenceValue
	 * 		The list of reference values to set.
	 * @param voltageRatio
	 * 		The list of voltage ratios to set.
	 * @param measured
	 * 		The list of measured values during the fluorometer calibration to set.
	 * @param calibrationError
	 * 		The list of calibration errors during the fluorometer calibration to set.
	 * @param tolerancePercent
	 * 		The Tolerance Percent value of this Fluorometer Calibration.
	 * @param toleranceValue
	 * 		The Tolerance Value value of this Fluorometer Calibration.
	 */
	public OpticalFluorometerCalibrationData(final String[] referenceMethod, final double[] referenceValue, final double[] voltageRatio, final double[] measured, final double[] calibrationError, final float tolerancePercent, final float toleranceValue)
	{
		// The parent constructor copies all five arrays before the tolerances are set.
		super(referenceMethod, referenceValue, voltageRatio, measured, calibrationError);
		setTolerancePercent(tolerancePercent);
		setToleranceValue(toleranceValue);
	}

	public float getTolerancePercent()
	{
		return tolerancePercent;
	}

	public float getToleranceValue()
	{
		return toleranceValue;
	}

	public void setTolerancePercent(final float tolerancePercent)
	{
		this.tolerancePercent = tolerancePercent;
	}

	public void setToleranceValue(final float toleranceValue)
	{
		this.toleranceValue = toleranceValue;
	}
}
