/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * The sensor's settings registers: the compensation values it assumes where it measures none, the
 * temperature in m°C, the pressure in µbar and the salinity in mg/L.
 */
public record SettingsRegisters(int temperature, int pressure, int salinity) {

	/** Number of settings registers. */
	static final int COUNT = 3;
}
