package com.jalrivio.ruskin.common.charting;

/**
 * Direction in which a chart cursor moves through the samples.
 */
public enum Direction {
	/**
	 * Example: a step of 3 backwards moves 3 × -1 = -3 samples.
	 */
	BACKWARDS(-1), FORWARDS(1);

	private final int sign;

	Direction(int sign) {
		this.sign = sign;
	}

	/**
	 * @return -1 for backwards, 1 for forwards, to multiply a step by
	 */
	public int get() {
		return sign;
	}

	public boolean isBackwards() {
		return this == BACKWARDS;
	}
}
