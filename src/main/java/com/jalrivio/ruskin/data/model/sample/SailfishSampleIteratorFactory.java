/*
 * An Iterable that builds a new iterator on each call, so one window can be walked more than once.
 * When size is below 2 it returns the cache's raw samples. Otherwise it returns
 * SailfishDownsampleIterator. Either one is wrapped in SailfishDownsampleWithBreaksIterator when
 * breaks exist.
 */
package com.jalrivio.ruskin.data.model.sample;

import java.util.Iterator;
import java.util.TreeSet;

public class SailfishSampleIteratorFactory implements Iterable<Sample> {

	private final SampleCache cache;
	private final TreeSet<Sample> breaks;
	private final long lowerBound, upperBound;
	private final double size;
	private final int samplePeriod, threshold;

	/**
	 * The bounds arrive as doubles and the casts truncate them toward zero.
	 */
	public SailfishSampleIteratorFactory(SampleCache cache, double lowerBound, double upperBound, TreeSet<Sample> breaks, int threshold) {
		this.cache = cache;
		this.lowerBound = (long) lowerBound;
		this.upperBound = (long) upperBound;
		this.breaks = breaks;

		// Used only to widen the raw-sample window.
		this.samplePeriod = cache.getSamplePeriod();

		long sampleCount = cache.getSampleCount((long) lowerBound, (long) upperBound);
		this.threshold = threshold;
		this.size = Math.max(0.0, ((double)sampleCount - 2.0) / ((double) threshold - 2.0));
	}

	@Override
	public Iterator<Sample> iterator() {
		if (this.size < 2) {
			// The raw window reaches one sample period past each bound; the downsampled window
			// uses the exact bounds.
			Iterator<Sample> sampleIterator = this.cache.getSamplesByTime(this.lowerBound - this.samplePeriod, this.upperBound + this.samplePeriod);
			return this.breaks.isEmpty() ? sampleIterator
					: new SailfishDownsampleWithBreaksIterator(sampleIterator, this.breaks.iterator(), this.lowerBound, this.upperBound);
		}

		return this.breaks.isEmpty() ? new SailfishDownsampleIterator(this.cache, this.lowerBound, this.upperBound, this.threshold)
				: new SailfishDownsampleWithBreaksIterator(new SailfishDownsampleIterator(this.cache, this.lowerBound, this.upperBound, this.threshold),
						this.breaks.iterator(), this.lowerBound, this.upperBound);
	}


}
