/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * The foil's own coefficients: its pKa and slope at the reference temperature, the temperature
 * coefficients (per °C) of top, bottom, slope and pKa, and the ionic strength terms of pKa.
 */
public record OpHSpotCoefficients(double pKa, double slope, double topT, double bottomT, double slopeT,
		double pKaT, double pKaIs1, double pKaIs2) {
}
