package com.jalrivio.ruskin.data.calibration;

/**
 * Per-point arrays of a fluorometer calibration, copied on both get and set so callers cannot
 * alter the stored values.
 */
public class FluorometerCalibrationData
{
	private String[] referenceMethod;
	private double[] reference;
	private double[] voltageRatio;
	private double[] measured;
	private double[] calibrationError;

	/**
	 * Contructor for this class. Sets the parameters quickly during initialization.
	 *
	 * @param referenceMethod
	 * 		The list of reference Methods to set.
	 * @param referenceValue
	 * 		The list of reference values to set.
	 * @param voltageRatio
	 * 		The list of voltage ratios to set.
	 * @param measured
	 * 		The list of measured values during the fluorometer calibration to set.
	 * @param calibrationError
	 * 		The list of calibration errors during the fluorometer calibration to set.
	 */
	public FluorometerCalibrationData(final String[] referenceMethod, final double[] referenceValue, final double[] voltageRatio, final double[] measured, final double[] calibrationError)
	{
		// Going through the setters gives the constructor the same null handling and copying as
		// later calls.
		setReferenceMethod(referenceMethod);
		setReference(referenceValue);
		setVoltageRatio(voltageRatio);
		setMeasured(measured);
		setCalibrationError(calibrationError);
	}

	/**
	 * Default constructor which doesn't initialize any values. Use
	 * {@link #FluorometerCalibrationData(String[], double[], double[], double[], double[])} to set them at creation.
	 */
	public FluorometerCalibrationData()
	{
		// leave blank
	}

	/**
	 * Calculates and returns whether this calibration contains less than 3 values. Fluorometer calibrations should
	 * always have at least 3 values if they are being loaded properly.
	 *
	 * @return True if the calibration does not have at least enough points to plot a graph.
	 */
	public boolean hasTooFewPlotPoints()
	{
		// Only the measured array decides this; a null array counts as too few, and an array of
		// exactly 3 values is enough.
		return measured == null || measured.length < 3;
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
	 * @return the reference
	 */
	public double[] getReference()
	{
		return (reference == null ? null : reference.clone());
	}

	/**
	 * @return the referenceMethod
	 */
	public String[] getReferenceMethod()
	{
		return (referenceMethod == null ? null : referenceMethod.clone());
	}

	/**
	 * @return the voltageRatio
	 */
	public double[] getVoltageRatio()
	{
		return (voltageRatio == null ? null : voltageRatio.clone());
	}

	/**
	 * @param calibrationError
	 *            the calibrationError to set
	 */
	public void setCalibrationError( final double[] calibrationError)
	{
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
	 * @param reference
	 *            the reference to set
	 */
	public void setReference( final double[] reference)
	{
		this.reference = (reference == null ? null : reference.clone());
	}

	/**
	 * @param referenceMethod
	 *            the referenceMethod to set
	 */
	public void setReferenceMethod( final String[] referenceMethod)
	{
		// The clone is shallow, but the String elements are immutable.
		this.referenceMethod = (referenceMethod == null ? null : referenceMethod.clone());
	}

	/**
	 * @param voltageRatio
	 *            the voltageRatio to set
	 */
	public void setVoltageRatio( final double[] voltageRatio)
	{
		this.voltageRatio = (voltageRatio == null ? null : voltageRatio.clone());
	}

}
