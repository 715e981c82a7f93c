/*
 * Holds three independent switches for conductivity-related processing, set together in the
 * constructor and changeable later through setters; no combination of them is checked.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

public class DeriveConductivity {
	
	/**
	 * There is no no-argument constructor, so every instance starts with all three flags chosen
	 * explicitly.
	 */
	private boolean enableConductivityCorrection;
	private boolean deriveSpecificConductivity;
	private boolean deriveSalinity;

	/**
	 * All three parameters are booleans, so argument order alone decides which flag is set:
	 * correction, then specific conductivity, then salinity. Swapping two of them compiles
	 * silently.
	 */
	public DeriveConductivity(final boolean enableConductivityCorrection, final boolean deriveSpecificConductivity, final boolean deriveSalinity) {
		this.enableConductivityCorrection = enableConductivityCorrection;
		this.deriveSpecificConductivity = deriveSpecificConductivity;
		this.deriveSalinity = deriveSalinity;
	}

	/**
	 * @return the deriveSalinity
	 */
	public boolean isDeriveSalinity() {
		return this.deriveSalinity;
	}

	/**
	 * @return the deriveSpecificConductivity
	 */
	public boolean isDeriveSpecificConductivity() {
		return this.deriveSpecificConductivity;
	}

	/**
	 * @return the enableConductivityCorrection
	 */
	public boolean isEnableConductivityCorrection() {
		return this.enableConductivityCorrection;
	}

	/**
	 * @param deriveSalinity the deriveSalinity to set
	 */
	public void setDeriveSalinity(final boolean deriveSalinity) {
		this.deriveSalinity = deriveSalinity;
	}

	/**
	 * @param deriveSpecificConductivity the deriveSpecificConductivity to set
	 */
	public void setDeriveSpecificConductivity(final boolean deriveSpecificConductivity) {
		this.deriveSpecificConductivity = deriveSpecificConductivity;
	}

	/**
	 * @param enableConductivityCorrection the enableConductivityCorrection to set
	 */
	public void setEnableConductivityCorrection(final boolean enableConductivityCorrection) {
		this.enableConductivityCorrection = enableConductivityCorrection;
	}
	
}
