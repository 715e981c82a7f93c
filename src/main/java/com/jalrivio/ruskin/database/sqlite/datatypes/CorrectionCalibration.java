/*
 * Holds correction coefficients and the channel indices they apply to, with an optional ID. Both
 * arrays are cloned whenever they are set, by either constructor or a setter, and again whenever
 * they are read, so callers never share the stored arrays.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

public class CorrectionCalibration
{
	/**
	 * Left 0 by the constructor that takes no ID.
	 */
	private int calibrationID;
	private int[] correctionChannelIndices;
	private double[] correctionCoefficients;

	public CorrectionCalibration(double[] xCoefficeints, int[] nCoefficients, String equation)
	{
		this.correctionCoefficients = xCoefficeints.clone();
		this.correctionChannelIndices = nCoefficients.clone();
	}

	public CorrectionCalibration(int calibrationID, double[] xCoefficeints, int[] nCoefficients, String equation)
	{
		this.calibrationID = calibrationID;
		this.correctionCoefficients = xCoefficeints.clone();
		this.correctionChannelIndices = nCoefficients.clone();
	}

	public int getCalibrationID()
	{
		return calibrationID;
	}

	/**
	 * Returns a copy of the indices given as nCoefficients or through setCorrectionChannels.
	 */
	public int[] getCorrectionChannels()
	{
		return correctionChannelIndices.clone();
	}

	public double[] getCorrectionCoefficients()
	{
		return correctionCoefficients.clone();
	}

	public boolean requiresCorrection()
	{

		if (correctionCoefficients != null)
		{
			return true;
		}
		return false;
	}

	public void setCorrectionChannels(int[] correctionChannels)
	{
		this.correctionChannelIndices = correctionChannels.clone();
	}

	public void setCorrectionCoefficients(double[] correctionCoefficients)
	{
		this.correctionCoefficients = correctionCoefficients.clone();
	}
}
