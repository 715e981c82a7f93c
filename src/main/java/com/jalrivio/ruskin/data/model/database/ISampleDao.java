/*
 * Declares sample storage keyed by run and channel index. It covers inserting samples and breaks,
 * validating stored data with progress reporting, and reading samples by timestamp, index or id,
 * with overloads that take an extra filter string. It also gives counts, time ranges, break
 * lengths, sample periods and exclusion ranges. Several default methods return an empty list,
 * null, -1 or the input unchanged, so implementations that don't override them report no data
 * instead of failing.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.Collections;
import java.util.List;
import java.util.NavigableSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jfree.data.Range;

/**
 * Interface representing a data access object for storing and retrieving data about samples.
 */
public interface ISampleDao {
	boolean isTableExists(String tableName);
	boolean isValid();

	void insertSample(int runId, int 					channelIndex, Sample sample);
	void insertBreak(int runId, int channelIndex, long start, long end);

	/**
	 * Callers must handle InterruptedException, which this method may throw while it reports
	 * through the monitor.
	 */
	void validateData(boolean showDialogSetting, IProgressMonitor monitor) throws InterruptedException;

	//Sample insertion
	void insertSamples(int scheduleIndex, int channelIndex, List<Sample> samples);
	void insertSamples(int runId, int channelIndex, List<Sample> samples, boolean replace);
	void insertBreaks(int runId, int 					channelIndex, List<? extends Range> ranges);

	/**
	 * Does nothing unless an implementation overrides it.
	 */
	default void reloadChannelIndices(){};

	//Sample selection
	NavigableSet<ComparableDateRange> getExclusions(int run, int 	channelIndex);
	Range getFullTimeRange(int runId);
	ComparableDateRange getTimeRange(int runId, int 			channelIndex);
    List<Sample> getSamplesByTimestamp(int runId, int channelIndex, long lowTime, long hiTime);
    List<Sample> getSamplesByTimestamp(int runId, int channelIndex, long lowTime, long hiTime, String filter);
	Sample getSampleByTimestamp(int runId, int 					channelIndex, long timestamp);
	Sample getSampleByTimestamp(int runId, int channelIndex, long timestamp, String filter);
    Sample getSampleByIndex(int runId, int 					channelIndex, int i);
	Sample getSampleById(int runId,int channelIndex, int id);
    Sample getSampleById(int runId,int channelIndex, int id, String filter);
    Sample getSampleById(int runId,int id);

	/**
	 * Overloads take a single channel, no channel, or a list of channels. Each returns a sample id
	 * rather than a Sample.
	 */
	int getClosestSampleIdForTime(int run, int channelIndex, long time);
	int getClosestSampleIdForTime(int run, long time);
	int getClosestSampleIdForTime(int run, List<Integer> channelIndex, long time);
	int getClosestSampleIdForTime(int run, int channelIndex, long time, String filter);
	int getSmallestSampleIdForTime(int run, int channelIndex, long time);
	int getSmallestSampleIdForTime(int run, int channelIndex, long time, String filter);
	int getLargestSampleIdForTime(int run, int channelIndex, long time);
	int getLargestSampleIdForTime(int run, int channelIndex, long time, String filter);

	List<Sample> getSamplesById(int runId, int channelIndex, int from, int count);
	List<Sample> getSamplesById(int runId, int channelIndex, int from, int count, String filter);

    long getBreakLength(int run, int 	channelIndex);
    long getSamplePeriod(int 	run);

    /**
     * By default the sample offset is ignored, so a call with timestamp 5000 and offset 3 returns
     * 5000.
     */
    default long getTimestampOffsetBySamples(int runId, long timestamp, int samplesOffset){return timestamp;};
	/**
	 * Channel index comes first and run second here, the reverse of the overloads below, so
	 * arguments must be passed in this order.
	 */
	long getSampleCount(int 					channelIndex, int run);
	long getSampleCount(int runId, int 	    channelIndex, long start, long end);
	long getSampleCount(int runId, int 	    channelIndex, String filter);

	int getFullSampleCount(int runId);
	long getTimeForIndex(int 			run, int channelIndex, int sampleIndex);
	long getTimeForIndex(int runId, int channelIndex);

	List<Integer> getDataTableChannelIndices();

	/**
	 * The default returns an empty list whatever lastTimestamp and pageSize are.
	 */
	default List<Sample> getSamplesPage(int runId,long lastTimestamp,int pageSize){return Collections.emptyList();}

	default List<Sample> getStatisticsPage(int runId,long lastTimestamp,int pageSize){return Collections.emptyList();}

	/**
	 * The default returns null, so callers must check the result before using it.
	 */
	default Sample getFirstSample(){return null;}

    /**
     * The default returns -1, the only result for implementations that don't override it.
     */
    default int insertChartSampleIndex(Sample sample){return -1;}

	default Sample getNextSampleForTime(int run, long timestamp) { return null;}

	/**
	 * The default returns an empty list for any schedule selection and time range.
	 */
	default List<Sample> getSamples(List<Integer> selectedScheduleindices, long start, long end) {
		return Collections.emptyList();
	}

	/**
	 * This default, like getChannelDataForTimestamp below, returns null, so callers must check for
	 * null.
	 */
	default Sample getClosestSample(List<Integer> selectedScheduleindices, long timestamp) {
		return null;
	}

	default Sample getChannelDataForTimestamp(List<Integer> scheduleIds, long timestamp)  {
		return null;
	}
}
