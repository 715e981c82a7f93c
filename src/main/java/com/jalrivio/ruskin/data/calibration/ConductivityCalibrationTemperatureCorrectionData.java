package com.jalrivio.ruskin.data.calibration;

/**
 * Per-point arrays from the temperature bath run, with the same copy-in and copy-out rule as the
 * other calibration holders; array lengths are not checked against each other.
 */
public class ConductivityCalibrationTemperatureCorrectionData
{
	private double[] bathTemperature;
	private double[] voltageOpenCircuit;
	private double[] measuredConductivityInTempBath;
	private double[] residualsInTempBath;

	/**
	 * Returns a duplicate of the list of the temperature bath values.
	 *
	 * @return A duplicate list of the temperature bath values. Returns null if not set.
	 */
	public double[] getBathTemperature()
	{
		// Returns null when never set, so callers must check before reading the length.
		return bathTemperature == null? null : bathTemperature.clone();
	}

	/**
	 * Returns a duplicate of the list of the measured conductivity values.
	 *
	 * @return A duplicate list of the measured conductivity values. Returns null if not set.
	 */
	public double[] getMeasuredConductivityInTempBath()
	{
		return measuredConductivityInTempBath == null? null : measuredConductivityInTempBath.clone();
	}

	/**
	 * Returns a duplicate of the list of residuals from the temperature bath values.
	 *
	 * @return A duplicate list of the residuals from the temperature bath values. Returns null if not set.
	 */
	public double[] getResidualsInTempBath()
	{
		return residualsInTempBath == null? null : residualsInTempBath.clone();
	}

	/**
	 * Returns a duplicate of the list of the voltages during open circuit values.
	 *
	 * @return A duplicate list of the voltages during open circuit values. Returns null if not set.
	 */
	public double[] getVoltageOpenCircuit()
	{
		return voltageOpenCircuit == null? null : voltageOpenCircuit.clone();
	}

	/**
	 * Stores a duplicate of the list of the bath temperatures.
	 *
	 * @param bathTemperature
	 * 		The list of the bath temperatures.
	 */
	public void setBathTemperature(final double[] bathTemperature)
	{
		this.bathTemperature = bathTemperature == null? null : bathTemperature.clone();
	}

	/**
	 * Stores a duplicate of the list of measured conductivity in the temperature bath.
	 *
	 * @param measuredConductivityInTempBath
	 * 		The list of the measured conductivities in the temperature bath.
	 */
	public void setMeasuredConductivityInTempBath(final double[] measuredConductivityInTempBath)
	{
		this.measuredConductivityInTempBath = measuredConductivityInTempBath == null? null : measuredConductivityInTempBath.clone();
	}

	/**
	 * Stores a copy of the residuals; null clears the field.
	 */
	public void setResidualsInTempBath(final double[] residualsInTempBath)
	{
		this.residualsInTempBath = residualsInTempBath == null? null : residualsInTempBath.clone();
	}

	/**
	 * Stores a copy of the open circuit voltages; null clears the field.
	 */
	public void setVoltageOpenCircuit(final double[] voltageOpenCircuit)
	{
		this.voltageOpenCircuit = voltageOpenCircuit == null? null : voltageOpenCircuit.clone();
	}

}
