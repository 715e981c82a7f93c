/*
 * Reduces each schedule's samples inside a time window to roughly threshold points, and can splice
 * exclusion boundaries in as break samples. The constructor works out the window's cache indices
 * and a bucket size once, and iterator() uses them for the top-level cache. getDownsampledData
 * works out the same values for each schedule's own cache through getIterable, then collects the
 * results into timestamp-ordered sets. Break samples are collected only at construction and shared
 * by every iterator built afterwards.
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

public class LargestTriangleThreeBucketsDownsampleAlgorithm implements DownsampleAlgorithm {
	private static final Logger LOG = Logger.getLogger(LargestTriangleThreeBucketsDownsampleAlgorithm.class);
	/**
	 * Holds one Sample for each end of every selected exclusion range; stays empty when
	 * includeBreaks is false, which lets iterator() skip the break-splicing wrapper.
	 */
	private final TreeSet<Sample> breaks = new TreeSet<>();
	private final List<Integer> channels;
	private final SampleCache cache;
	private final double lowerBound;
	private final double upperBound;
	private final int start;
	private final int end;
	private final int length;
	private final int threshold;
	private final double size;

	public LargestTriangleThreeBucketsDownsampleAlgorithm(SampleCache cache, double lowerBound, double upperBound, int threshold) {
		this(cache, lowerBound, upperBound, threshold, true);
	}

	public LargestTriangleThreeBucketsDownsampleAlgorithm(SampleCache cache, double lowerBound, double upperBound, int threshold, boolean includeBreaks) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.threshold = threshold;
		this.cache = cache;
		channels = cache.getMeasuredChannels();
		if (includeBreaks) {
			// Exclusions are chosen by the subSet between a range one to two ms below lowerBound
			// and one one to two ms above upperBound, using ComparableDateRange's ordering.
			for (DateRange r : cache.getExclusions(cache.getDatasetId()).subSet(new ComparableDateRange(lowerBound - 2, lowerBound - 1), new ComparableDateRange(upperBound + 1, upperBound + 2))) {
				breaks.add(new Sample(r.getLowerMillis()));
				breaks.add(new Sample(r.getUpperMillis()));
			}
		}

		start = cache.getSmallestIndexForTime((long) lowerBound);
		end = cache.getLargestIndexForTime((long) upperBound);
		length = (end - start) + 1;
		// Samples per bucket, with two points kept outside the buckets: indices 0..1001 give
		// length 1002, and threshold 102 gives (1002-2)/(102-2) = 10.0; a window of fewer than two
		// samples would go negative and is clamped to 0.
		size = Math.max(0.0, (length - 2.0) / (threshold - 2.0));
		LOG.debug(String.format("LTTB: cache = %s, start=%d, end=%d, size=%.02f", cache.toString(), start, end, size));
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
		// Ordered by timestamp alone, so a later sample whose timestamp is already stored is not
		// added.
		NavigableSet<Sample> samples = new TreeSet<Sample>((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
		LOG.debug("LTTB:getDownsampledData - schedule: " + schedule.getId());
		long t0 = System.nanoTime();
		Iterable<Sample> downsample = getIterable(schedule.getId());
		for (Sample s : downsample) {
			// A null sample ends the loop early; the samples gathered so far are still returned.
			if (Objects.isNull(s)) {
				break;
			}
			samples.add(s);
			// Checked after every sample, so a cancelled monitor or interrupted thread stops a
			// long run promptly and the partial set is discarded.
			if (monitor.isCanceled() || Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
		}
		double t = (System.nanoTime() - t0) / 1e6;
		// t is in milliseconds (nanoseconds / 1e6); only runs over one second are logged at info
		// level, together with cache hit statistics.
		if (t > 1000) {
			LOG.info(String.format("Long downsample for schedule %s - cache %s: Downsample time = %.2f ms. Cache Lookups = %d. Hit Percent = %.4f.",
					schedule.getLabel(), cache.toString(), t, cache.getLookups(), cache.getHitRatio() * 100.0));
		}
		LOG.debug("LTTB:getDownsampledData - schedule: " + schedule.getId() + " - Downsampled data size = " + samples.size());
		return samples;
	}

	@Override
	public Iterator<Sample> iterator() {
		if (cache instanceof MultiScheduleCache) {
			LOG.debug(String.format("Using MultiScheduleSampleIterator - start=%d end=%d size=%f threshold=%d", start, end, size, threshold));
			return new MultiScheduleSampleIterator((MultiScheduleCache) cache, lowerBound, upperBound);
		} else if (size < 2) {
			Iterator<Sample> sampleIterator = cache.getSamplesByTime(lowerBound, upperBound);
			return breaks.isEmpty() ? sampleIterator :  new DownsampleWithBreaksIterator(sampleIterator, breaks.iterator(), lowerBound, upperBound);
		}
		LOG.debug(String.format("Using DownsampleIterator %d - start=%d end=%d size=%f threshold=%d", cache.getScheduleId(), start, end, size, threshold));
		return breaks.isEmpty() ? 
				new DownsampleIterator(cache, channels, start, end, size, threshold) :
					new DownsampleWithBreaksIterator(new DownsampleIterator(cache, channels, start, end, size, threshold), breaks.iterator(), lowerBound, upperBound);
	}
	

	/**
	 * Shadows the start, end and size fields, which were computed on the top-level cache, with
	 * values taken from this schedule's cache; channels and breaks are passed on unchanged.
	 */
	protected Iterable<Sample> getIterable(int scheduleId) {
		SampleCache scheduleCache = cache.getCache(scheduleId);
		int start = scheduleCache.getSmallestIndexForTime((long) lowerBound);
		int end = scheduleCache.getLargestIndexForTime((long) upperBound);
		int length = (end - start) + 1;
		double size = Math.max(0.0, (length - 2.0) / (threshold - 2.0));
		return new SampleIteratorFactory(scheduleCache, channels, lowerBound, upperBound, start, end, size, breaks, threshold);
	}
}
