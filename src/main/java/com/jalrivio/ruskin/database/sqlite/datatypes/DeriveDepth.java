package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * Settings for deriving depth. Hydrostatic pressure is stored on its own and is not recomputed
 * when atmosphericPressure changes later through a setter.
 */
public class DeriveDepth {
	
	private boolean enableDepthChannel;
	private double atmosphericPressure;
	private double latitude;
	private double longitude;
	private double hydrostaticPressure;
	private boolean deriveDensity;
	private double density;
	private boolean simplifiedDerivation;

	public DeriveDepth(final boolean enableDepthChannel, final double atmosphericPressure, final double latitude, final double longitude, final double hydrostaticPressure, final boolean deriveDensity, final double density, final boolean simplifiedDerivation) {
		this.enableDepthChannel = enableDepthChannel;
		this.atmosphericPressure = atmosphericPressure;
		this.latitude = latitude;
		this.longitude = longitude;
		this.hydrostaticPressure = hydrostaticPressure;
		this.deriveDensity = deriveDensity;
		this.density = density;
		this.simplifiedDerivation = simplifiedDerivation;
	}

	public DeriveDepth(final boolean enableDepthChannel, final boolean deriveDensity, final Parameters parameters) {
		// Hydrostatic pressure is total pressure minus atmospheric pressure. For example, with a
		// pressure of 20.1325 and an atmosphere of 10.1325, the result is 10.0. If pressure is
		// below atmosphere, the value is negative and is not clamped.
		this(enableDepthChannel, parameters.getAtmosphere(), parameters.getLatitude(), parameters.getLongitude(), parameters.getPressure() - parameters.getAtmosphere(), deriveDensity, parameters.getDensity(), parameters.getSimpleDepth());
	}

	/**
	 * @return the atmosphericPressure
	 */
	public double getAtmosphericPressure() {
		return this.atmosphericPressure;
	}

	/**
	 * @return the density
	 */
	public double getDensity() {
		return this.density;
	}

	/**
	 * @return the hydrostaticPressure
	 */
	public double getHydrostaticPressure() {
		return this.hydrostaticPressure;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return this.latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * @return the deriveDensity
	 */
	public boolean isDeriveDensity() {
		return this.deriveDensity;
	}

	/**
	 * @return the enableDepthChannel
	 */
	public boolean isEnableDepthChannel() {
		return this.enableDepthChannel;
	}

	/**
	 * @return the simplifiedDerivation
	 */
	public boolean isSimplifiedDerivation() {
		return this.simplifiedDerivation;
	}

	/**
	 * @param atmosphericPressure the atmosphericPressure to set
	 */
	public void setAtmosphericPressure(final double atmosphericPressure) {
		this.atmosphericPressure = atmosphericPressure;
	}

	/**
	 * @param density the density to set
	 */
	public void setDensity(final double density) {
		this.density = density;
	}

	/**
	 * @param deriveDensity the deriveDensity to set
	 */
	public void setDeriveDensity(final boolean deriveDensity) {
		this.deriveDensity = deriveDensity;
	}

	/**
	 * @param enableDepthChannel the enableDepthChannel to set
	 */
	public void setEnableDepthChannel(final boolean enableDepthChannel) {
		this.enableDepthChannel = enableDepthChannel;
	}

	/**
	 * @param hydrostaticPressure the hydrostaticPressure to set
	 */
	public void setHydrostaticPressure(final double hydrostaticPressure) {
		// Setting this value does not update atmosphericPressure, so the two can drift apart from
		// the difference used in the Parameters constructor.
		this.hydrostaticPressure = hydrostaticPressure;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @param simplifiedDerivation the simplifiedDerivation to set
	 */
	public void setSimplifiedDerivation(final boolean simplifiedDerivation) {
		this.simplifiedDerivation = simplifiedDerivation;
	}

}
