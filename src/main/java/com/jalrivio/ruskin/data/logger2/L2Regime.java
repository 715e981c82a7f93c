package com.jalrivio.ruskin.data.logger2;

/**
 * Represents the regime model data element.
 */
public class L2Regime {
	/** Index of REGIME (integer) */
	private int index = -1;
	/** Boundary of this REGIME (integer) */
	private int boundary = 0;

	/** Bin Size for this REGIME (double) */
	private double binSize = 1.0;

	/** Sampling period for this REGIME (long) */
	private long samplingPeriod = 167;

	/**
	 * Default constructor
	 *
	 * @param int index
	 */
	public L2Regime(final int index) {
		// The other fields keep their defaults: boundary 0, bin size 1.0, sampling period 167.
		this.index = index;
	}

	/**
	 * Fully explicit constructor
	 *
	 * @param int
	 *            index
	 * @param int
	 *            boundary
	 * @param double
	 *            binSize
	 * @param long
	 *            samplingPeriod
	 */
	public L2Regime(final int index, final int boundary, final double binSize, final long samplingPeriod) {
		this.index = index;
		this.boundary = boundary;
		this.binSize = binSize;
		this.samplingPeriod = samplingPeriod;
	}

	/**
	 * Copy constructor
	 *
	 * @param oldRegime
	 */
	public L2Regime(final L2Regime oldRegime) {
		// This is a field-by-field copy; all fields are primitives, so the copy shares no state
		// with the original.
		index = oldRegime.getIndex();
		boundary = oldRegime.getBoundary();
		binSize = oldRegime.getBinSize();
		samplingPeriod = oldRegime.getSamplingPeriod();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final L2Regime other = (L2Regime) obj;
		// Comparing the bit patterns keeps equals consistent with hashCode: NaN equals NaN, while
		// 0.0 and -0.0 differ.
		if (Double.doubleToLongBits(binSize) != Double.doubleToLongBits(other.binSize)) {
			return false;
		}
		if (boundary != other.boundary) {
			return false;
		}
		if (index != other.index) {
			return false;
		}
		if (samplingPeriod != other.samplingPeriod) {
			return false;
		}
		return true;
	}

	/**
	 * Getter for all response variables presented on Ruskin UI:
	 *
	 * @return double binSize
	 */
	public double getBinSize() {
		return binSize;
	}

	/**
	 * Getter for all response variables presented on Ruskin UI:
	 *
	 * @return int boundary
	 */
	public int getBoundary() {
		return boundary;
	}

	/**
	 * Getter for all variables.
	 *
	 * @return int index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Getter for all response variables presented on Ruskin UI:
	 *
	 * @return long samplingPeriod
	 */
	public long getSamplingPeriod() {
		return samplingPeriod;
	}

	/**
	 * The hash covers every mutable field, so a regime changed by a setter while held in a
	 * hash-based collection can no longer be found there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(binSize);
		// The 64-bit pattern is folded into 32 bits by XOR-ing its high half onto its low half;
		// the same is done for samplingPeriod.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + boundary;
		result = prime * result + index;
		result = prime * result + (int) (samplingPeriod ^ (samplingPeriod >>> 32));
		return result;
	}

	/**
	 * Setter for all response variables presented on Ruskin UI:
	 *
	 * @param double
	 *            newSize
	 */
	public void setBinSize(final double newSize) {
		binSize = newSize;
	}

	/**
	 * Setter for all response variables presented on Ruskin UI:
	 *
	 * @param int
	 *            newBoundary
	 */
	public void setBoundary(final int newBoundary) {
		boundary = newBoundary;
	}

	/**
	 * Setter for all variables.
	 *
	 * @param int
	 *            newIndex
	 */
	public void setIndex(final int newIndex) {
		index = newIndex;
	}

	/**
	 * Setter for all response variables presented on Ruskin UI:
	 *
	 * @param long
	 *            newPeriod
	 */
	public void setSamplingPeriod(final long newPeriod) {
		samplingPeriod = newPeriod;
	}
}
