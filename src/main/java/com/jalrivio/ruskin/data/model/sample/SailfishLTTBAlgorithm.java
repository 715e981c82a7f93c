/*
 * Produces downsampled samples for a time window from a sample cache. The constructor turns
 * exclusion ranges into break samples at each range's start and end. It also computes size, the
 * number of source samples for each interior output point. getDownsampledData drains one iterable
 * per schedule into a set ordered by timestamp and checks for cancellation after each sample.
 * iterator() returns a multi-schedule iterator, the raw samples, or SailfishDownsampleIterator,
 * merging in the breaks when there are any.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jfree.data.time.DateRange;

public class SailfishLTTBAlgorithm implements DownsampleAlgorithm {

	private static final Logger LOG = Logger.getLogger(SailfishLTTBAlgorithm.class);

	private final SampleCache cache;
	/**
	 * Ordered by Sample.compareTo, which compares timestamps, so two breaks at the same
	 * millisecond are kept once.
	 */
	private final TreeSet<Sample> breaks = new TreeSet<Sample>();
	private final long lowerBound, upperBound;
	private final int threshold;
	private final double size;

	public SailfishLTTBAlgorithm(SampleCache cache, long lowerBound, long upperBound, int threshold) {
		this(cache, lowerBound, upperBound, threshold, true);
	}

	public SailfishLTTBAlgorithm(SampleCache cache, long lowerBound, long upperBound, int threshold, boolean includeBreaks) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.threshold = threshold;
		this.cache = cache;


		if (includeBreaks) {
			// Each exclusion range selected by the subSet bounds adds two breaks, one at its lower
			// millis and one at its upper millis.
			for (DateRange r : cache.getExclusions(cache.getDatasetId()).subSet(new ComparableDateRange(lowerBound - 2, lowerBound - 1),
					new ComparableDateRange(upperBound + 1, upperBound + 2))) {
				this.breaks.add(new Sample(r.getLowerMillis()));
				this.breaks.add(new Sample(r.getUpperMillis()));
			}
		}

		long sampleCount = cache.getSampleCount(lowerBound, upperBound);
		// For example, 1002 samples and threshold 102 give (1002 - 2) / (102 - 2) = 10. Counts
		// below 2 are clamped to 0.
		this.size = Math.max(0.0, ((double)sampleCount - 2.0) / ((double) threshold - 2.0));

		LOG.debug(String.format("LTTB: cache = %s, start=%d, end=%d", cache.toString(), lowerBound, upperBound));

	}

	@Override
	public ScheduleSampleData getDownsampledData(List<Schedule> schedules, IProgressMonitor monitor) throws InterruptedException {
		ScheduleSampleData scheduleSamples = new ScheduleSampleData();

		for (Schedule schedule : schedules) {
			scheduleSamples.add(schedule, getDownsampledData(schedule, monitor));
		}

		return scheduleSamples;
	}

	private NavigableSet<Sample> getDownsampledData(Schedule schedule, IProgressMonitor monitor) throws InterruptedException {

		// The comparator uses only timestamps, so a later sample with a timestamp already in the
		// set is not added.
		NavigableSet<Sample> samples = new TreeSet<Sample>((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));

		LOG.debug("LTTB:getDownsampledData - schedule: " + schedule.getId());

		long t0 = System.nanoTime();
		for (final Sample s : getIterable(schedule.getId())) {
			// A null sample ends the drain early.
			if (Objects.isNull(s)) break;
			samples.add(s);
			// Checked after every sample, so a cancel or interrupt stops the work and throws away
			// the partial set.
			if (monitor.isCanceled() || Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
		}

		// Elapsed time in milliseconds; runs over one second are logged with the cache's lookup
		// count and hit ratio.
		double t = (System.nanoTime() - t0) / 1e6;
		if (t > 1000) {
			LOG.info(String.format("Long downsample for schedule %s - cache %s: Downsample time = %.2f ms. Cache Lookups = %d. Hit Percent = %.4f.", schedule.getLabel(), cache.toString(), t, cache.getLookups(), cache.getHitRatio() * 100.0));
		}

		return samples;
	}

	@Override
	public Iterator<Sample> iterator() {
		if (this.cache instanceof MultiScheduleCache) {
			LOG.debug(String.format("Using MultiScheduleSampleIterator - start=%d end=%d size=%f threshold=%d", this.lowerBound, this.upperBound, this.size, this.threshold));
			return new MultiScheduleSampleIterator((MultiScheduleCache) this.cache, this.lowerBound, this.upperBound);
		}

		// With fewer than two source samples per output point, the raw samples are returned
		// instead of being downsampled.
		if (this.size < 2) {
			Iterator<Sample> sampleIterator = this.cache.getSamplesByTime(this.lowerBound, this.upperBound);
			return this.breaks.isEmpty() ? sampleIterator
					: new DownsampleWithBreaksIterator(sampleIterator, this.breaks.iterator(), this.lowerBound, this.upperBound);
		}

		LOG.debug(String.format("Using DownsampleIterator %d - start=%d end=%d size=%f threshold=%d", this.cache.getScheduleId(), this.lowerBound, this.upperBound, this.size, this.threshold));
		return this.breaks.isEmpty() ? new SailfishDownsampleIterator(this.cache, this.lowerBound, this.upperBound, this.threshold)
				: new DownsampleWithBreaksIterator(new SailfishDownsampleIterator(this.cache, this.lowerBound, this.upperBound, this.threshold),
						this.breaks.iterator(), this.lowerBound, this.upperBound);
	}

	/**
	 * Each schedule gets its own cache from getCache, but all schedules share this instance's
	 * bounds, breaks and threshold.
	 */
	protected Iterable<Sample> getIterable(int scheduleId) {
		return new SailfishSampleIteratorFactory(this.cache.getCache(scheduleId), this.lowerBound, this.upperBound, this.breaks, this.threshold);
	}

}
