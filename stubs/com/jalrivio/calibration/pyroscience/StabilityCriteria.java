/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * When a calibration reading counts as stable: the last {@code windowSize} optical readings (in
 * counts, a million to one R) spread by no more than {@code noiseMaxCounts} (standard deviation)
 * and drift by no more than {@code driftMaxCounts} from first to last. Readings are taken every
 * {@code intervalMillis}; after {@code timeoutMillis} the calibration gives up.
 */
public record StabilityCriteria(int noiseMaxCounts, int driftMaxCounts, int windowSize, long intervalMillis,
		long timeoutMillis) {

	public StabilityCriteria {
		if (windowSize < 2) {
			throw new IllegalArgumentException("The stability window needs at least 2 readings");
		}
	}

	/**
	 * 500 counts of noise and 1000 of drift over 10 readings a second apart, for at most 10
	 * minutes.
	 */
	public static StabilityCriteria defaults() {
		return new StabilityCriteria(500, 1000, 10, 1000, 600_000);
	}
}
