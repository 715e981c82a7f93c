/*
 * Holds the calibration of one channel. Its identity fields and core coefficients are fixed at
 * construction. The offset, slope, coefficient naming and a linked correction calibration can be
 * set later. The coefficient array is cloned on the way in and on every read, so neither the
 * caller's array nor a returned copy can change the stored values.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;

public class Calibration
{
	/**
	 * Not final; the constructor without an ID leaves it 0.
	 */
	private int calibrationID;
	private final int channelOrder;
	private final int serialID;
	private final String type;
	private final long tstamp;
	private final double[] coreCoefficients;
	private final String equation;

	private CorrectionCalibration correctionCalibration;
	/**
	 * Stays LEGACY until setCoefficientNaming replaces it.
	 */
	private CoefficientNaming coefficientNaming = CoefficientNaming.LEGACY;

	// Offset and slope; NaN until set.
	private double offset = Double.NaN;
	private double slope = Double.NaN;

	public Calibration(int calibrationID, int channelOrder, int serialID, String type, long tstamp,
			double[] cCoefficients, String equation)
	{
		this.calibrationID = calibrationID;
		this.channelOrder = channelOrder;
		this.serialID = serialID;
		this.type = type;
		this.tstamp = tstamp;
		// A null coefficient array throws NullPointerException here.
		this.coreCoefficients = cCoefficients.clone();
		this.equation = equation;
	}

	public Calibration(int channelOrder, int serialID, String type, long tstamp, double[] cCoefficients,
			String equation)
	{
		this.channelOrder = channelOrder;
		this.serialID = serialID;
		this.type = type;
		this.tstamp = tstamp;
		this.coreCoefficients = cCoefficients.clone();
		this.equation = equation;
	}

	public int getCalibrationID()
	{
		return calibrationID;
	}

	public int getChannelOrder()
	{
		return channelOrder;
	}

	public double[] getCoreCoefficients()
	{
		return coreCoefficients.clone();
	}

	public CoefficientNaming getCoefficientNaming()
	{
		return coefficientNaming;
	}

	public void setCoefficientNaming(CoefficientNaming coefficientNaming)
	{
		this.coefficientNaming = coefficientNaming;
	}

	public CorrectionCalibration getCorrectionCalibration()
	{
		return correctionCalibration;
	}

	public String getEquation()
	{
		return equation;
	}

	public double getOffset()
	{
		return offset;
	}

	public int getSerialID()
	{
		return serialID;
	}

	public double getSlope()
	{
		return slope;
	}

	public long getTstamp()
	{
		return tstamp;
	}

	public String getType()
	{
		return type;
	}

	public boolean requiresCorrection()
	{

		// True once setCorrectionCalibration has stored a non-null value; passing null makes it
		// false again.
		if (correctionCalibration != null)
		{
			return true;
		}
		return false;
	}

	public void setCorrectionCalibration(CorrectionCalibration correctionCalibration)
	{
		this.correctionCalibration = correctionCalibration;
	}

	public void setOffset(double offset)
	{
		this.offset = offset;
	}

	public void setSlope(double slope)
	{
		this.slope = slope;
	}

	/**
	 * Offset and slope count as set when both have finite values.
	 *
	 * @return true if both the offset and the slope are finite
	 */
	public boolean hasOffsetAndSlope()
	{
		// Setting only the offset leaves the slope NaN and gives false; infinite values also give
		// false.
		return Double.isFinite(offset) && Double.isFinite(slope);
	}

	@Override
	public String toString()
	{
		// ID 5, order 2, tstamp 100 and equation x give [5:2:100:x]; serial ID and type are left
		// out.
		return String.format("[%d:%d:%d:%s]", calibrationID, channelOrder, tstamp, equation);
	}
}
