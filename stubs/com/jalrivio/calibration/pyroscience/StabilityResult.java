/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * How stable the readings of a calibration were: over the last window, their mean and standard
 * deviation and the drift from first to last (counts); how many readings were taken and for how
 * long (ms).
 */
public record StabilityResult(boolean stable, double meanCounts, double noiseCounts, double driftCounts,
		int readings, long elapsedMillis) {
}
