/*
 * Default physical values for a deployment, each returned as a double, which Deployment inherits
 * alongside its sampling settings.
 */
package com.jalrivio.ruskin.data.refactor;

public interface DeploymentParameters {
	double getDefaultPressure();
	double getDefaultTemperature();
	double getDefaultSalinity();
	double getDefaultDensity();
	double getDefaultAltitude();
	double getSpecificConductivityTemperatureCoefficient();
	double getDefaultSpeedOfSound();
	double getDefaultAtmosphericPressure();
}
