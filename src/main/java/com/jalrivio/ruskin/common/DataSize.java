/*
 * Holds full-scale counts for 24-bit and 30-bit values, and the private constructor leaves it a
 * holder of static constants only. L1_FULLSCALE_DIVIDEDBY_10000 is 1677.7216.
 */
package com.jalrivio.ruskin.common;

public abstract class DataSize {
	/** 2^30 */
	public static final long L2_FULLSCALE = 1 << 30;

	/** 2^30-1 */
	public static final long L2_FULLSCALE_MINUS_1 = L2_FULLSCALE - 1;

	/** 2^24 */
	public static final long L1_FULLSCALE = 1 << 24;

	/** 2^24-1 */
	public static final long L1_FULLSCALE_MINUS_1 = L1_FULLSCALE - 1;

	/** 2^24/10000 */
	public static final double L1_FULLSCALE_DIVIDEDBY_10000 = L1_FULLSCALE / 10000d;

	private DataSize() {
		// cannot be instantiated
	}
}
