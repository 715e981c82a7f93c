package com.jalrivio.ruskin.data.calibration;

/**
 * Holds one bath point of a conductivity calibration. Fields are stored as given with no range
 * checks, and the no-argument constructor leaves the name null and every number at 0.0.
 */
public class ConductivityCalibrationBathData
{
	private String	bathName;
	private double	voltageRatio;
	private double	temperature;
	private double	salinity;
	private double	conductivity;

	/**
	 * Constructor which doesn't initialize any variables.
	 */
	public ConductivityCalibrationBathData()
	{
		// leave blank
	}

	/**
	 * Constructor to set this instances values.
	 *
	 * @param bathName
	 *            The name of this bath data.
	 * @param voltageRatio
	 *            The Voltage ratio for this point.
	 * @param temperature
	 *            the Temperature for this point.
	 * @param salinity
	 *            The Salinity for this point.
	 * @param conductivity
	 *            The Conductivity for this point.
	 */
	public ConductivityCalibrationBathData(final String bathName, final double voltageRatio,
			final double temperature, final double salinity, final double conductivity)
	{
		// The name is kept as passed, so a null bath name is accepted and returned unchanged by
		// the getter.
		this.bathName = bathName;
		this.voltageRatio = voltageRatio;
		this.temperature = temperature;
		this.salinity = salinity;
		this.conductivity = conductivity;
	}

	/**
	 * @return the bathName
	 */
	public String getBathName()
	{
		return bathName;
	}

	/**
	 * @return the conductivity
	 */
	public double getConductivity()
	{
		return conductivity;
	}

	/**
	 * @return the salinity
	 */
	public double getSalinity()
	{
		return salinity;
	}

	/**
	 * @return the temperature
	 */
	public double getTemperature()
	{
		return temperature;
	}

	/**
	 * @return the voltageRatio
	 */
	public double getVoltageRatio()
	{
		return voltageRatio;
	}

	/**
	 * @param bathName the bathName to set
	 */
	public void setBathName(final String bathName)
	{
		// No validation is done; null or empty names are stored as they are.
		this.bathName = bathName;
	}

	/**
	 * @param conductivity the conductivity to set
	 */
	public void setConductivity(final double conductivity)
	{
		this.conductivity = conductivity;
	}

	/**
	 * @param salinity the salinity to set
	 */
	public void setSalinity(final double salinity)
	{
		this.salinity = salinity;
	}

	/**
	 * @param temperature the temperature to set
	 */
	public void setTemperature(final double temperature)
	{
		this.temperature = temperature;
	}

	/**
	 * @param voltageRatio the voltageRatio to set
	 */
	public void setVoltageRatio(final double voltageRatio)
	{
		this.voltageRatio = voltageRatio;
	}

}
