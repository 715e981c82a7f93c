/*
 * Names the logger sampling modes and parses mode text into them, logging the error and returning
 * UNKNOWN for unrecognised text. The is-methods each test for one mode, except isWaveType, which
 * covers both tide and wave.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.utils.EnumKey;

import org.apache.log4j.Logger;

/**
 * L2 sample modes.
 */
public enum L2SamplingMode implements EnumKey<L2SamplingMode> {
	CONTINUOUS, AVERAGE, BURST, TIDE, WAVE, REGIMES, FETCHING, DDSAMPLING, UNKNOWN;

	private final static Logger LOG;

	static {
		LOG = Logger.getLogger(L2SamplingMode.class);
	}

	public static L2SamplingMode getSampleMode(final String name) {
		// The spelling averaging, in any letter case, is rewritten to AVERAGE before lookup; every
		// other name passes through unchanged.
		final String saneName = "averaging".equalsIgnoreCase(name) ? "AVERAGE" : name;
		try {
			return EnumKey.valueOf(L2SamplingMode.class, saneName);
		} catch (final IllegalArgumentException iae) {
			L2SamplingMode.LOG.error(iae.getMessage(), iae);
			return L2SamplingMode.UNKNOWN;
		}

	}

	public boolean isWaveType() {
		// True for TIDE and WAVE only.
		return TIDE.equals(this) || WAVE.equals(this);
	}

	public boolean isContinuousSampling() {
		return CONTINUOUS.equals(this);
	}

	public boolean isAverageSampling() {
		return AVERAGE.equals(this);
	}

	public boolean isBurstSampling() {
		return BURST.equals(this);
	}

	public boolean isTideSampling() {
		return TIDE.equals(this);
	}

	public boolean isWaveSampling() {
		return WAVE.equals(this);
	}

	public boolean isRegimeSampling() {
		return REGIMES.equals(this);
	}

	public boolean isDirectionalSampling() {
		return DDSAMPLING.equals(this);
	}
}
