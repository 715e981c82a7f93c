/*
 * Keeps a live RSK file's samples in memory per schedule and serves them as the union of the
 * schedules currently marked active. Samples arrive only through setHighValue, which reads each
 * schedule's rows between the old and new upper bound from the file's sample DAO and appends them.
 * Reads wrap each active schedule's list in a fresh LiveSampleIterator, so setActiveSchedules must
 * be called before any read, because activeSchedules starts null.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.database.sqlite.RskFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jfree.data.Range;
import org.jfree.data.time.DateRange;

public class LiveFileSampleCache implements SampleCache {
	private double low;
	private double high;
	private double threshold;
	private boolean useBurst = false;
	private String table = "data";
	private int id;
	/**
	 * Maps each schedule id to its samples in append order; nothing shown here removes entries.
	 */
	private final Map<Integer, List<Sample>> data = new HashMap<>();
	private List<Integer> schedules;
	private List<Integer> activeSchedules;
	/**
	 * indexedTime maps index to timestamp and timeIndex maps timestamp to index; the index and
	 * count lookups below read only these two maps.
	 */
	private Map<Integer, Long> indexedTime = new HashMap<>();
	private Map<Long, Integer> timeIndex =  new HashMap<>();
	private RskFile rskFile;
	
	public LiveFileSampleCache(RskFile rskFile, List<Integer> schedules, double low, double high,
			double threshold, boolean useBurst, String dataTable, int id) {
		super();
		this.rskFile = rskFile;
		this.schedules = schedules;
		this.low = low;
		this.high = high;
		this.threshold = threshold;
		this.useBurst = useBurst;
		this.table = dataTable;
		this.id = id;
	}

	@Override
	public int getClosestIndexForTime(long time) {
		return 0;
	}

	@Override
	public NavigableSet<ComparableDateRange> getExclusions(int datasetId) {
		return Collections.emptyNavigableSet();
	}

	@Override
	public int getLargestIndexForTime(long time) {
		return 0;
	}

	@Override
	public List<Integer> getMeasuredChannels() {
		return getSampleDao().getDataTableChannelIndices();
	}

	@Override
	public Sample getSample(int key) {
		// An unknown index yields null rather than an exception.
		if (!indexedTime.containsKey(key)) {
			return null;
		}
		return getSampleAtTimestamp(indexedTime.get(key));
	}

	@Override
	public Sample getSampleAtTimestamp(long timestamp) {
		// Each active schedule's list is scanned linearly for its first sample with exactly this
		// timestamp, and the matches are combined by Sample.merge.
		List<LiveSampleIterator> activeData = getActiveData();
		List<Sample> candidates = new ArrayList<>();
		for (LiveSampleIterator iterator : activeData) {
			Optional<Sample> candidate = iterator.getSampleAtTimestamp(timestamp);
			candidate.ifPresent(c -> candidates.add(c));
		}
		return Sample.merge(candidates);
	}

	@Override
	public long getSampleCount() {
		return Collections.max(indexedTime.keySet());
	}

	@Override
	public long getSampleCount(long startTime, long endTime) {
		return timeIndex.keySet().stream().filter(t -> (t >= startTime) && (t <= endTime)).count();
	}

	@Override
	public Iterator<Sample> getSamples(int start, int end) {
		// Returns every stored sample of the active schedules; start and end do not narrow the
		// result.
		return new MultiScheduleSampleIterator(getActiveData());
	}

	@Override
	public Iterator<Sample> getSamplesByTime(Range range) {
		return getSamplesByTime(range.getLowerBound(), range.getUpperBound());
	}

	@Override
	public Iterator<Sample> getSamplesByTime(double lowerBound, double upperBound) {
		return new MultiScheduleSampleIterator(getActiveData());
	}
	
	@Override
	public int getSmallestIndexForTime(long time) {
		if (timeIndex.isEmpty()) {
			return 0;
		}
		// An exact hit returns its index; otherwise the index of the smallest indexed time at or
		// after time is returned, so times 100→0 and 200→1 with time 150 give 1. If no indexed
		// time is that late, Collections.min throws NoSuchElementException.
		if (timeIndex.containsKey(time)) {
			return timeIndex.get(time);
		}
		long closestTime = Collections.min(timeIndex.keySet().stream().filter(t -> t >= time).collect(Collectors.toSet()));
		return timeIndex.get(closestTime);
	}

	@Override
	public DateRange getTimeRange() {
		return new ComparableDateRange(low, high);
	}
	
	@Override
	public SampleCache getCache(int scheduleId) {
		return this;
	}

	public void setActiveSchedules(List<Integer> activeScheduleIds) {
		this.activeSchedules = activeScheduleIds;
	}

	public void setHighValue(double high) {
		// An unchanged bound skips the DAO read entirely.
		if (this.high == high) {
			return;
		}
		// This must run before high is updated, because the old high is the lower edge of the
		// fetch: moving from 1000 to 2000 appends each schedule's rows between 1000 and 2000.
		appendNewSamples(this.high, high);
		this.high = high;
	}
	
	private void appendNewSamples(double low, double high) {
		for (Integer schedule : schedules) {
			List<Sample> samples = data.computeIfAbsent(schedule, k -> new ArrayList<>());
			Collection<? extends Sample> newSamples = getSampleDao().getSamplesByTimestamp(1, schedule, (long) low, (long) high);
			samples.addAll(newSamples);
		}
	}
	
	private List<LiveSampleIterator> getActiveData() {
		// Builds new iterators on every call, so each read starts at the first sample; a schedule
		// with no fetched samples has no entry in data and yields no iterator.
		return data.entrySet().stream().filter(e -> activeSchedules.contains(e.getKey())).map(e -> new LiveSampleIterator(e.getValue())).collect(Collectors.toList());
	}
	
	private ISampleDao getSampleDao() {
		return rskFile.getSampleManager(table);
	}

	@Override
	public int getScheduleId() {
		return 1;
	}

	@Override
	public int getDatasetId() {
		return 1;
	}

	@Override
	public void clearStats() {
	}

	@Override
	public double getHitRatio() {
		return 1;
	}

	@Override
	public long getHits() {
		return 1;
	}

	@Override
	public long getLookups() {
		return 0;
	}

	@Override
	public long getMisses() {
		return 0;
	}

	@Override
	public double getMissRatio() {
		return 0;
	}

	@Override
	public int getSamplePeriod() {
		// Asks the DAO for the period of schedule id 1 from getScheduleId and narrows the result
		// to int.
		return (int) getSampleDao().getSamplePeriod(getScheduleId());
	}

}
