/*
 * Downsamples the samples between two timestamps to numBuckets + 1 points, choosing each channel's
 * point with a largest-triangle-three-buckets rule. next() returns the sample at the start
 * timestamp first, then one point for each of the numBuckets - 1 interior buckets, then the sample
 * at the end timestamp. Each interior step reads the current bucket and the following one through
 * a paging reader over the cache. It keeps the following bucket in futureSamples for the next
 * call. The point it returns becomes previous, the first corner of the next triangle, so the
 * points must be pulled in order.
 */
package com.jalrivio.ruskin.data.model.sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SailfishDownsampleIterator implements Iterator<Sample> {

	private static final int PAGE_SIZE = 10000;

	private final SampleCache cache;

	/**
	 * Counts the points returned so far: 0 means the start sample is next, numBuckets means the
	 * end sample is next, and values between mean an interior bucket; hasNext turns false once it
	 * passes numBuckets.
	 */
	private long currentBucket = 0;

	private final List<Integer> channels;

	private final int numBuckets, bucketSize, nChannels;

	/**
	 * This array and the next two are scratch space indexed by position in channels, and lttbNext
	 * resets them on each call.
	 */
	private final Sample[] bestSamplePerChannel;

	private final double[] maxAreaPerChannel;

	private final Sample[] fallbackSamples;

	/**
	 * These hold each channel's chosen reading and its timestamp until they are combined into one
	 * output sample.
	 */
	private final long[] tempTimestamps;
	private final double[] tempResultValues;
	private final int[] channelIndices;

	/**
	 * previous is the last point returned and serves as corner A of the next triangle; endSample
	 * is returned last and serves as corner C for the last interior bucket.
	 */
	private Sample previous, endSample;

	/**
	 * The number of buckets that still take one extra sample to absorb the remainder of the even
	 * split.
	 */
	private int remainingElements;
	/**
	 * The timestamp of the first sample in the following bucket; the first page is also read from
	 * here.
	 */
	private long bucketStart;

	/**
	 * samples holds the window for one step; futureSamples carries the following bucket into the
	 * next step so its samples are not read from the cache twice.
	 */
	private final List<Sample> samples, futureSamples;
	/**
	 * The page most recently read from the cache and the position of the next unread sample in it.
	 */
	private List<Sample> currentPage = List.of();
	private int pagePos = 0;

	/**
	 * numBuckets must be above 1, since the interior samples between the two endpoints are
	 * divided by numBuckets - 1.
	 */
	public SailfishDownsampleIterator(SampleCache cache, long startTimestamp, long endTimestamp, int numBuckets) {
		this.cache = cache;
		this.channels = cache.getMeasuredChannels();
		this.numBuckets = numBuckets;
		this.nChannels = channels.size();
		this.channelIndices = channels.stream().mapToInt(Integer::intValue).toArray();
		this.bestSamplePerChannel = new Sample[nChannels];
		this.maxAreaPerChannel = new double[nChannels];
		this.fallbackSamples = new Sample[nChannels];
		this.tempTimestamps = new long[nChannels];
		this.tempResultValues = new double[nChannels];

		this.previous = cache.getSampleAtTimestamp(startTimestamp);
		this.bucketStart = startTimestamp;
		this.endSample = cache.getSampleAtTimestamp(endTimestamp);

		long sampleCount = cache.getSampleCount(startTimestamp, endTimestamp);
		int numberOfCalculatedBuckets = numBuckets - 1;
		// Interior samples are split evenly; e.g. 103 samples and 12 buckets give (103 - 2) / 11 =
		// 9 per bucket, remainder 2.
		this.bucketSize = (int) Math.max(1, (sampleCount - 2) / numberOfCalculatedBuckets);
		// The remainder is handed out one sample at a time by getLttbBucketSize, so with remainder
		// 2 the first two interior buckets hold 10 samples and the rest hold 9.
		this.remainingElements = (int) ((sampleCount - 2) % numberOfCalculatedBuckets);

		this.samples = new ArrayList<Sample>(2 * bucketSize + 1);
		this.futureSamples = new ArrayList<Sample>(bucketSize);
	}

	public boolean hasNext() {
		if (this.currentBucket <= this.numBuckets) {
			return true;
		}
		return false;
	}

	public Sample next() {

		if (this.currentBucket == 0) {
			this.currentBucket++;
			return this.previous;
		}

		if (this.currentBucket == this.numBuckets) {
			this.currentBucket++;
			return this.endSample;
		}

		int lttbBucketSize = getLttbBucketSize();
		// Reads the current bucket plus the next one, because the next bucket's mean is the third
		// point of the triangle. The last bucket has no next one and reads only itself.
		boolean lastBucket = this.currentBucket == this.numBuckets - 1;
		int need = lttbBucketSize + (lastBucket ? 0 : this.bucketSize);

		this.samples.clear();
		this.samples.addAll(this.futureSamples);

		// Filling starts after the carried-over samples, so only the shortfall is read from the
		// cache.
		for (int i = this.samples.size(); i < need; i++) {
			Sample s = nextSample();
			if (s == null) break;
			this.samples.add(s);
		}

		this.futureSamples.clear();
		// Everything past the current bucket becomes the following bucket for the next step.
		this.futureSamples.addAll(this.samples.subList(lttbBucketSize, this.samples.size()));

		// If the cache runs out before the window is full, the previous point is returned again
		// and the bucket counter still advances.
		if (this.samples.size() < need) {
			this.currentBucket++;
			return this.previous;
		}

		// The following bucket's first timestamp becomes the timestamp of its mean sample.
		if (!lastBucket) this.bucketStart = this.samples.get(lttbBucketSize).getTimestamp();

		Sample average = !lastBucket ? mean(this.bucketStart, this.futureSamples) : endSample;
		Sample lttb = lttbNext(this.previous, this.samples.iterator(), lttbBucketSize, average);
		this.currentBucket++;
		return this.previous = lttb;
	}



	/**
	 * Integer division truncates the mean: timestamps 1000 and 2001 give 1500, and an empty array
	 * gives 0.
	 */
	private long averageTimestamp(long[] ts) {
		long sum = 0;
		for (long t : ts) sum += t;
		return ts.length > 0 ? sum / ts.length : 0;
	}

	/**
	 * Hands out the extra sample while the remainder lasts: with bucketSize 9 and remainder 2, it
	 * returns 10, 10, and then 9 on each later call.
	 */
	private int getLttbBucketSize() {
		if (this.remainingElements > 0) {
			this.remainingElements--;
			return this.bucketSize + 1;
		}
		return this.bucketSize;
	}

	/**
	 * For each channel, scans up to bucketSize candidates and keeps the one forming the largest
	 * triangle with previous (A) and nextAvg (C). The chosen readings are combined into one new
	 * sample.
	 */
	private Sample lttbNext(Sample previous, Iterator<Sample> bucket, int bucketSize, Sample nextAvg) {
		Arrays.fill(this.bestSamplePerChannel, null);
		// Starting at -1 lets a zero-area candidate, one lying on the line from A to C, still be
		// chosen.
		Arrays.fill(this.maxAreaPerChannel, -1.0);
		Arrays.fill(this.fallbackSamples, null);

		double Ax = previous.getTimestamp();
		double Cx = nextAvg.getTimestamp();

		double[] Ay = new double[nChannels];
		double[] Cy = new double[nChannels];
		for (int d = 0; d < nChannels; d++) {
			Ay[d] = previous.getReading(channelIndices[d]);
			Cy[d] = nextAvg.getReading(channelIndices[d]);
		}

		for (int i = 0; i < bucketSize && bucket.hasNext(); i++) {
			Sample candidate = bucket.next();
			double Bx = candidate.getTimestamp();

			for (int d = 0; d < nChannels; d++) {
				double aY = Ay[d];
				double bY = candidate.getReading(channelIndices[d]);
				double cY = Cy[d];

				// The first candidate with a non-NaN reading is kept as a fallback for when no
				// triangle can be computed because A or C is NaN.
				if (!Double.isNaN(bY) && this.fallbackSamples[d] == null) {
					this.fallbackSamples[d] = candidate;
				}

				if (Double.isNaN(aY) || Double.isNaN(bY) || Double.isNaN(cY)) continue;

				// Half the absolute cross product of B - A and C - A: with A=(0,0), C=(10,10) and
				// B=(5,0), (5)(10) - (10)(0) = 50 gives an area of 25.
				double area = Math.abs((Bx - Ax) * (cY - aY) - (Cx - Ax) * (bY - aY)) * 0.5;
				if (area > this.maxAreaPerChannel[d]) {
					this.maxAreaPerChannel[d] = area;
					this.bestSamplePerChannel[d] = candidate;
				}
			}
		}

		// Each channel takes its best candidate, then its fallback, then A's reading, then C's
		// reading, and finally NaN at A's timestamp.
		for (int d = 0; d < nChannels; d++) {
			Sample chosen = this.bestSamplePerChannel[d] != null
					? this.bestSamplePerChannel[d]
					: this.fallbackSamples[d];

			if (chosen != null) {
				this.tempResultValues[d] = chosen.getReading(channelIndices[d]);
				this.tempTimestamps[d] = chosen.getTimestamp();
			} else if (!Double.isNaN(Ay[d])) {
				this.tempResultValues[d] = Ay[d];
				this.tempTimestamps[d] = previous.getTimestamp();
			} else if (!Double.isNaN(Cy[d])) {
				this.tempResultValues[d] = Cy[d];
				this.tempTimestamps[d] = nextAvg.getTimestamp();
			} else {
				this.tempResultValues[d] = Double.NaN;
				this.tempTimestamps[d] = previous.getTimestamp();
			}
		}

		// Channels can be chosen from different samples, so the output timestamp is the truncated
		// mean of their timestamps and can fall between them.
		Sample lttb = new Sample(averageTimestamp(this.tempTimestamps));
		for (int d = 0; d < nChannels; d++) {
			lttb.setReading(channelIndices[d], this.tempResultValues[d]);
		}
		return lttb;
	}


	/**
	 * The mean sample is stamped with bucketStart, not an average time. Each channel averages only
	 * its finite readings, and a channel with none gets NaN. If the list has no non-null samples,
	 * the sample comes back with no readings set.
	 */
	private Sample mean(long bucketStart, List<Sample> samples) {
		Iterator<Sample> nextBucket = samples.iterator();
		Sample average = new Sample(bucketStart);

		Map<Integer, Integer> sizes = new HashMap<Integer, Integer>(nChannels);
		Map<Integer, Double> values = new HashMap<Integer, Double>(nChannels);

		int count = 0;

		while (nextBucket.hasNext()) {
			Sample s = nextBucket.next();

			if (s == null) continue;

			count++;
			for (int i = 0; i < nChannels; i++) {
				int channel = this.channels.get(i);
				double reading = s.getReading(channel);
				if (Double.isFinite(reading)) {
					sizes.merge(channel, 1, Integer::sum);
					values.merge(channel, reading, Double::sum);
				}
			}
		}

		if (count == 0) return average;

		for (int i = 0; i < nChannels; i++) {
			int channel = this.channels.get(i);
			if (sizes.containsKey(channel)) {
				average.setReading(channel, values.get(channel) / sizes.get(channel));
			} else {
				average.setReading(channel, Double.NaN);
			}
		}

		return average;
	}

	/**
	 * Returns the next sample from the cache one page at a time, or null when no page is left.
	 */
	private Sample nextSample() {
		if (this.pagePos >= this.currentPage.size()) {
			// Later pages start one millisecond after the last sample of the previous page, so no
			// sample is returned twice.
			long nextTimestamp = this.currentPage.isEmpty()
					? this.bucketStart  // first ever page
					: this.currentPage.get(this.currentPage.size() - 1).getTimestamp() + 1;
			List<Sample> page = this.cache.getSamplesPage(nextTimestamp, PAGE_SIZE);
			// An empty page marks the end of the data; the last page is kept so the next call
			// resumes after its final sample.
			if (page.isEmpty()) return null;
			this.currentPage = page;
			this.pagePos = 0;
		}
		return this.currentPage.get(this.pagePos++);
	}

}
