package com.jalrivio.ruskin.data.calibration;

/**
 * Declares its own measured, error and tolerance fields on top of the turbidity reference arrays.
 * The float tolerances default to 0.0 when the no-argument constructor is used.
 */
public class TridenteTurbidityCalibrationData extends TurbidityCalibrationData
{
	private double[] measured;
	private double[] calibrationError;
	private float tolerancePercent;
	private float toleranceValue;

	/**
	 * Contructor to allow users to set this instances values quickly during initialization time.
	 *
	 * @param referenceTurbidity
	 * 		The list of reference Turbidity values to set.
	 * @param referenceType
	 * 		The list of reference Types to set.
	 * @param voltageRatio
	 * 		The list of voltage ratio values to set.
	 * @param measured
	 * 		The list of measured values to set.
	 * @param calibrationError
	 * 		The list of calibration Error values to set.
	 * @param tolerancePercent
	 * 		The Tolerance Percent of this calibration to set.
	 * @param toleranceValue
	 * 		The Tolerance Value of this calibration to set.
	 */
	public TridenteTurbidityCalibrationData(final double[] referenceTurbidity, final String[] referenceType, final double[] voltageRatio, final double[] measured, final double[] calibrationError, final float tolerancePercent, final float toleranceValue)
	{
		// The parent constructor stores copies of the three reference arrays before the subclass
		// fields are filled.
		super(referenceTurbidity, referenceType, voltageRatio);
		// Each setter stores a copy, so the caller's arrays can be reused or changed afterwards
		// without affecting this object.
		setMeasured(measured);
		setCalibrationError(calibrationError);
		setTolerancePercent(tolerancePercent);
		setToleranceValue(toleranceValue);
	}

	/**
	 * Default constructor which doesn't initialize any values. To set the values at creation, use the other
	 * constructor {@link #TridenteTurbidityCalibrationData(double[], String[], double[], double[], double[], float, float)}
	 */
	public TridenteTurbidityCalibrationData()
	{
		// leave blank
	}


	/**
	 * @return the calibrationError
	 */
	public double[] getCalibrationError()
	{
		return (calibrationError == null ? null : calibrationError.clone());
	}

	/**
	 * @return the measured
	 */
	public double[] getMeasured()
	{
		return (measured == null ? null : measured.clone());
	}

	/**
	 * @return the tolerancePercent
	 */
	public float getTolerancePercent()
	{
		return tolerancePercent;
	}

	/**
	 * @return the toleranceValue
	 */
	public float getToleranceValue()
	{
		return toleranceValue;
	}

	/**
	 * @param calibrationError
	 *            the calibrationError to set
	 */
	public void setCalibrationError( final double[] calibrationError)
	{
		// A null argument clears the stored errors instead of throwing.
		this.calibrationError = (calibrationError == null ? null : calibrationError.clone());
	}

	/**
	 * @param measured
	 *            the measured to set
	 */
	public void setMeasured( final double[] measured)
	{
		this.measured = (measured == null ? null : measured.clone());
	}

	/**
	 * @param tolerancePercent
	 *            the tolerancePercent to set
	 */
	public void setTolerancePercent( final float tolerancePercent)
	{
		this.tolerancePercent = tolerancePercent;
	}

	/**
	 * @param toleranceValue
	 *            the toleranceValue to set
	 */
	public void setToleranceValue( final float toleranceValue)
	{
		this.toleranceValue = toleranceValue;
	}


}
