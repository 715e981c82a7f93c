/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * Told of every reading a calibration takes while it waits for stable readings.
 */
@FunctionalInterface
public interface StabilityListener {

	/**
	 * @param readingCounts the optical reading just taken
	 * @param progress the stability of the readings so far
	 */
	void onReading(int readingCounts, StabilityResult progress);
}
