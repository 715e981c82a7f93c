package com.jalrivio.ruskin.data.calibration;

/**
 * Holds the reference arrays of a turbidity calibration. Arrays are copied both ways and null is
 * passed through, and the default constructor leaves all three null.
 */
public class TurbidityCalibrationData
{
	private double[] referenceTurbidity;
	private double[] voltageRatio;
	private String[] referenceType;

	/**
	 * Constructor to allow users to set this instances values quickly during initialization time.
	 *
	 * @param referenceTurbidity
	 * 		The list of reference Turbidity values to set.
	 * @param referenceType
	 * 		The list of reference Types to set.
	 * @param voltageRatio
	 * 		The list of voltage ratio values to set.
	 */
	public TurbidityCalibrationData(final double[] referenceTurbidity, final String[] referenceType, final double[] voltageRatio)
	{
		// The parameter order is turbidity, type, then voltage ratio, which differs from the field
		// order, so positional callers must follow the signature.
		setReferenceTurbidity(referenceTurbidity);
		setReferenceType(referenceType);
		setVoltageRatio(voltageRatio);
	}

	/**
	 * Default constructor which doesn't initialize any values. To set the values at creation, use the other
	 * constructor {@link #TurbidityCalibrationData(double[], String[], double[])}
	 */
	public TurbidityCalibrationData()
	{
		// leave blank
	}

	/**
	 * @return the referenceTurbidity
	 */
	public double[] getReferenceTurbidity()
	{
		return (referenceTurbidity == null ? null : referenceTurbidity.clone());
	}

	/**
	 * @return the referenceType
	 */
	public String[] getReferenceType()
	{
		// The clone is shallow, but the String elements are immutable, so the copy is enough to
		// keep the stored types unchanged.
		return (referenceType == null ? null : referenceType.clone());
	}

	/**
	 * @return the voltageRatio
	 */
	public double[] getVoltageRatio()
	{
		return (voltageRatio == null ? null : voltageRatio.clone());
	}

	/**
	 * @param referenceTurbidity
	 *            the referenceTurbidity to set
	 */
	public void setReferenceTurbidity( final double[] referenceTurbidity)
	{
		this.referenceTurbidity = (referenceTurbidity == null ? null : referenceTurbidity.clone());
	}

	/**
	 * @param referenceType
	 *            the referenceType to set
	 */
	public void setReferenceType( final String[] referenceType)
	{
		this.referenceType = (referenceType == null ? null : referenceType.clone());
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
