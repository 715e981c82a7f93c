package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * Fallback salinity, pressure and temperature values, held as plain doubles with no range checks.
 */
public class DeriveDefaults {
	
	private double defaultSalinity;
	private double defaultPressure;
	private double defaultTemp;

	public DeriveDefaults(final double defaultSalinity, final double defaultPressure, final double defaultTemp) {
		this.defaultSalinity = defaultSalinity;
		this.defaultPressure = defaultPressure;
		this.defaultTemp = defaultTemp;
	}
	
	/**
	 * Arguments are read in the order salinity, pressure, temperature, matching the order of the
	 * three-value constructor.
	 */
	public DeriveDefaults(final Parameters parameters) {
		this(parameters.getSalinity(), parameters.getPressure(), parameters.getTemperature());
	}

	/**
	 * @return the defaultPressure
	 */
	public double getDefaultPressure() {
		return this.defaultPressure;
	}

	/**
	 * @return the defaultSalinity
	 */
	public double getDefaultSalinity() {
		return this.defaultSalinity;
	}

	/**
	 * @return the defaultTemp
	 */
	public double getDefaultTemp() {
		return this.defaultTemp;
	}

	/**
	 * @param defaultPressure the defaultPressure to set
	 */
	public void setDefaultPressure(final double defaultPressure) {
		this.defaultPressure = defaultPressure;
	}

	/**
	 * @param defaultSalinity the defaultSalinity to set
	 */
	public void setDefaultSalinity(final double defaultSalinity) {
		this.defaultSalinity = defaultSalinity;
	}

	/**
	 * @param defaultTemp the defaultTemp to set
	 */
	public void setDefaultTemp(final double defaultTemp) {
		this.defaultTemp = defaultTemp;
	}

}
