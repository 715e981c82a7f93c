/*
 * Mutable holder for five deployment values stored as boxed Double, so each field starts as null
 * and its getter returns null until it is set.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

public class DeploymentParameters {

	private Double atmosphere;

	private Double density;

	private Double conductivity;

	private Double pressure;

	private Double temperature;

	public Double getAtmosphere() {
		return atmosphere;
	}

	public Double getConductivity() {
		return conductivity;
	}

	public Double getDensity() {
		return density;
	}

	public Double getPressure() {
		return pressure;
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setAtmosphere(final Double atmosphere) {
		this.atmosphere = atmosphere;
	}

	public void setConductivity(final Double conductivity) {
		this.conductivity = conductivity;
	}

	public void setDensity(final Double density) {
		this.density = density;
	}

	public void setPressure(final Double pressure) {
		this.pressure = pressure;
	}

	public void setTemperature(final Double temperature) {
		this.temperature = temperature;
	}

}
