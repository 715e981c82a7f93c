/*
 * Merges a sample iterator and a break-marker iterator into one stream ordered by timestamp. The
 * constructor primes one item from each, skipping breaks before lowerBound. next() returns the
 * earlier pending item, and the sample wins a tie. The result is ordered only when both inputs are
 * in ascending timestamp order.
 */
package com.jalrivio.ruskin.data.model.sample;

import java.util.Iterator;

public class SailfishDownsampleWithBreaksIterator implements Iterator<Sample> {

	private final Iterator<Sample> sampleProvider;
	private final Iterator<Sample> breakProvider;
	private Sample currentSample = null;
	private Sample currentBreak = null;
	private final double upperBound;

	public SailfishDownsampleWithBreaksIterator(Iterator<Sample> sampleProvider, Iterator<Sample> breakProvider, double lowerBound, double upperBound) {
		this.sampleProvider = sampleProvider;
		this.breakProvider = breakProvider;
		this.upperBound = upperBound;

		this.currentSample = sampleProvider.hasNext() ? sampleProvider.next() : null;
		if (breakProvider != null) {
			while (breakProvider.hasNext()) {
				currentBreak = breakProvider.next();
				if (null != currentBreak && currentBreak.getTimestamp() >= lowerBound) break;
			}
		}
	}

	@Override
	public boolean hasNext() {
		return (this.currentSample != null) || (this.currentBreak != null);
	}

	@Override
	public Sample next() {
		Sample sample = null;

		// if a break is pending and no samples remain OR it happened before the current sample...
		if ((this.currentBreak != null) && ((this.currentSample == null) || (this.currentBreak.getTimestamp() < this.currentSample.getTimestamp()))) {
			sample = this.currentBreak;
			this.currentBreak = this.breakProvider.hasNext() ? this.breakProvider.next() : null;

			// The first break past upperBound ends the break stream; no further breaks are read.
			if ((this.currentBreak != null) && (this.currentBreak.getTimestamp() > this.upperBound)) {
				this.currentBreak = null;
			}
		} else if (this.currentSample != null) {
			sample = this.currentSample;
			this.currentSample = this.sampleProvider.hasNext() ? this.sampleProvider.next() : null;
		}
		return sample;
	}
}
