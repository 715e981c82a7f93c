/*
 * A timestamped record of readings by channel, with an id, a schedule id and optional errors by
 * channel. Channels are numbered from 1 and channel n is stored in slot n - 1. Getters return NaN
 * or null for channels out of range, and setters grow the arrays to fit. Static helpers combine
 * several samples into a mean, a standard deviation or a merge of the last finite values. Ordering
 * uses the timestamp only, while equality also compares id, readings and errors.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.logger2.L2Error;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Sample implements Comparable<Sample>, Serializable {

	private static final long serialVersionUID = -5010585301590224914L;

	public final static int SAMPLE_PRECISION = 14;

	/**
	 * The milliseconds in 365 days; the int product 86,400,000 fits in an int before the multiply
	 * by the long 365L.
	 */
	public final static long DEFAULT_SAMPLING_PERIOD = 1000*60*60*24*365L;

	public final static int DEFAULT_SCHEDULE_ID = 1;

	private int id = 0;
	private long timestamp = 0;
	private int scheduleId = 1;
	/**
	 * An empty array means the sample has no channels, so every getReading returns NaN.
	 */
	private double[] readings = {};
	// Only instantiate this array when needed. It is expected to
	// be null or empty unless set.
	private L2Error[] error;

	public Sample() {
		this(0);
	}

	public Sample(long timestamp) {
		this.timestamp = timestamp;
	}

	public Sample(int scheduleId, long timestamp) {
		this(timestamp);
		this.scheduleId = scheduleId;
	}

	/**
	 * Copies the timestamp, id and readings only; scheduleId goes back to the default of 1, and
	 * errors and sampleIndex are not copied.
	 */
	public Sample(Sample s) {
		this(s.timestamp);
		this.id = s.id;
		this.readings = Arrays.copyOf(s.readings, s.readings.length);
	}

	private int sampleIndex;

	/**
	 * A single sample is returned as the same instance. Otherwise the result copies the middle
	 * sample, index length / 2 (index 2 for four samples). Each channel up to the widest sample is
	 * averaged by Statistics, and shorter samples contribute NaN for the channels they lack.
	 */
	public static Sample getAveragedSample(Sample... samples) {

		if (samples == null || samples.length == 0) return null;

		if (samples.length == 1) return samples[0];

		Map<Integer, List<Double>> dataMap = new HashMap<Integer, List<Double>>();
		Sample averaged = new Sample(samples[samples.length / 2]);

		int channelCount = 0;
		for (Sample s : samples) channelCount = Math.max(channelCount, s.getNumberOfReadings());

		for (Sample s : samples) {
			for (int channel = 1; channel <= channelCount; channel++) {
				List<Double> list = dataMap.getOrDefault(channel, new ArrayList<Double>());
				list.add(s.getReading(channel));
				dataMap.put(channel, list);
			}
		}

		for (Map.Entry<Integer, List<Double>> entry : dataMap.entrySet()) {
			Statistics stats = new Statistics(entry.getValue());
			averaged.setReading(entry.getKey(), stats.getMean());
		}

		return averaged;
	}

	/**
	 * Needs at least two samples; the result copies the first sample and replaces each reading
	 * with that channel's standard deviation.
	 */
	public static Sample getStandardDeviationSample(Sample... samples) {

		if (samples == null || samples.length == 0 || samples.length == 1) return null;

		Map<Integer, List<Double>> dataMap = new HashMap<Integer, List<Double>>();
		Sample std = new Sample(samples[0]);

		int channelCount = 0;
		for (Sample s : samples) channelCount = Math.max(channelCount, s.getNumberOfReadings());

		for (Sample s : samples) {
			for (int channel = 1; channel <= channelCount; channel++) {
				List<Double> list = dataMap.getOrDefault(channel, new ArrayList<Double>());
				list.add(s.getReading(channel));
				dataMap.put(channel, list);
			}
		}

		for (Map.Entry<Integer, List<Double>> entry : dataMap.entrySet()) {
			Statistics stats = new Statistics(entry.getValue());
			std.setReading(entry.getKey(), stats.getStandardDeviation());
		}

		return std;
	}

	/**
	 * Null or empty input gives a new blank sample, and a single candidate is returned as the same
	 * instance. Otherwise later finite readings overwrite earlier ones: {5, NaN} then {NaN, 7}
	 * give {5, 7}. The result has id 0 and the default schedule id.
	 */
	public static Sample merge(final List<Sample> candidates) {
		if (Objects.isNull(candidates) || candidates.size() < 1) return new Sample();
		if (candidates.size() == 1) return candidates.get(0) == null ? new Sample() : candidates.get(0);

		Sample s = new Sample();
		// Go through the candidates and grab finite values; later candidates overwrite earlier ones
		for (int i = 0; i < candidates.size(); i++) {
			Sample cand = candidates.get(i);
			if (Objects.isNull(cand)) continue;

			// use the timestamp of the last non-null candidate
			s.setTimestamp(cand.timestamp);

			for (int j = 1; j <= cand.getNumberOfReadings(); j++) {
				double candidateReading = cand.getReading(j);
				if (Double.isFinite(candidateReading)) s.setReading(j, candidateReading);
			}
		}
		return s;
	}

	/**
	 * Slots added when the array grows are filled with NaN rather than 0.0, so unset channels read
	 * as missing.
	 */
	public void ensureChannelCapacity(final int numberOfChannels) {
		if (numberOfChannels > this.readings.length) {
			int oldLength = this.readings.length;
			this.readings = Arrays.copyOf(this.readings, numberOfChannels);
			Arrays.fill(this.readings, oldLength, numberOfChannels, Double.NaN);
		}
	}

	public boolean hasError(final int index) {
		if (this.error != null && index >= 1 && index <= this.error.length && this.error[index - 1] != null) return true;
		return false;
	}

	public L2Error getError(final int index) {
		if (this.error == null || index < 1 || index > this.error.length) return null;
		return this.error[index - 1];
	}

	/**
	 * Samples with equal timestamps compare as 0 even when other fields differ, and a null
	 * argument sorts first.
	 */
	@Override
	public int compareTo(final Sample o) {

		if (this.equals(o)) return 0;

		return null == o ? 1 : Long.compare(this.getTimestamp(), o.getTimestamp());
	}

	/**
	 * scheduleId is not compared, so two samples that differ only in schedule are equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		try {
			Sample other = (Sample) obj;
			if (this.id == other.id && this.timestamp == other.timestamp && Arrays.equals(this.error, other.error)
					&& Arrays.equals(this.readings, other.readings)) return true;
		} catch (ClassCastException e) {}

		return false;
	}

	public int getId() {
		return this.id;
	}

	public int getNumberOfReadings() {
		return this.readings.length;
	}

	/**
	 * Channel numbers start at 1; 0, negative numbers and numbers past the last channel return
	 * NaN.
	 */
	public double getReading(final int index) {
		return index <= this.readings.length && index > 0 ? this.readings[index - 1] : Double.NaN;
	}

	public int getScheduleId() {
		return this.scheduleId;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.id;
		// Folds the high and low 32 bits of the timestamp together; only id and timestamp are
		// hashed, and both are fields equals compares.
		result = prime * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
		return result;
	}

	/**
	 * True when no reading is finite, which includes a sample with no readings at all.
	 */
	public boolean isBlank() {
		for (double r : this.readings) {
			if (Double.isFinite(r)) return false;
		}

		return true;
	}

	/**
	 * Grows the error array to exactly index slots, leaving the new slots null; indices 0 and
	 * below are ignored.
	 */
	public void setError(final int index, final L2Error error) {
		if (index <= 0) return;

		if (this.error == null || index > this.error.length) {
			this.error = Arrays.copyOf(this.error == null ? new L2Error[0] : this.error, index);

		}
		this.error[index - 1] = error;
	}

	public void setId(final int value) {
		this.id = value;
	}

	/**
	 * A null value is stored as NaN, and indices 0 and below are ignored.
	 */
	public void setReading(final int index, final Double value) {
		if (index <= 0) return;

		ensureChannelCapacity(index);
		this.readings[index - 1] = value == null ? Double.NaN : value;
	}

	public void setSampleIndex(int index) {
		this.sampleIndex = index;
	}

	public void setScheduleId(final int scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setTimestamp(long value) {
		this.timestamp = value;
	}

	@Override
	public String toString() {

		// Prints the identity hash, so two equal samples still print differently.
		return String.format("Sample@%s {%d, %d, values: %s}", System.identityHashCode(this), getId(), getTimestamp(), Arrays.toString(this.readings));
	}

	@Deprecated
	public int getSampleIndex() {
		return this.sampleIndex;
	}

}
