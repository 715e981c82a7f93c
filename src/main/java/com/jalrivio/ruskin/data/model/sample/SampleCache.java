package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.model.ComparableDateRange;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;

import org.jfree.data.Range;
import org.jfree.data.time.DateRange;

/**
 * Cache keys below are downsampling factors: 10000, 1000, 100 and 10 select coarser caches, 1 is
 * the raw data and -1 marks burst samples, so keys stay distinct and a negative key never means a
 * factor.
 */
public interface SampleCache {

    /**
     * Schedule id used when a caller does not name a schedule.
     */
    public static final int DEFAULT_SCHEDULE_ID = 1;
    public static final long CACHE_KEY_DOWNSAMPLE10000  = 10000;
    public static final long CACHE_KEY_DOWNSAMPLE1000  = 1000;
    public static final long CACHE_KEY_DOWNSAMPLE100  = 100;
    public static final long CACHE_KEY_DOWNSAMPLE10  = 10;
    public static final long CACHE_KEY_DATA  = 1;
    public static final long CACHE_KEY_BURST  = -1l;

    /**
     * Table name paired with CACHE_KEY_BURST for burst samples.
     */
    public static final String BURST_TABLE = "burstData";

    /**
     * Returns a SampleCache for this dataset belonging to the specified schedule.
     * @param scheduleId the schedule id
     * @return the SampleCache for the schedule
     */
    public SampleCache getCache(int scheduleId);

    /**
     * Returns the schedule id for this SampleCache instance.
     * @return the schedule id
     */
    public int getScheduleId();

    /**
     * Gets the database id of the dataset this SampleCache is responsible for.
     * @return the database id of the dataset
     */
    public int getDatasetId();

    /**
     * Resets the statistics
     */
    public void clearStats();

    /**
     * Calculates the index of the sample taken closest to the time in
     * milliseconds.
     * @param timeMillis time in milliseconds
     * @return index of sample taken closest to the time
     */
    public int getClosestIndexForTime(long timeMillis);

    /**
     * Return the current time ranges not included from the data collection.
     * @param datasetId dataset whose exclusions are returned
     * @return exclusions for the specified dataset
     */
    public NavigableSet<ComparableDateRange> getExclusions(int datasetId);

    /**
     * Get the ratio of cache hits to cache lookups.
     * @return hit ratio
     */
    public double getHitRatio();

    /**
     * Get the total number of hits including duplicates.
     * @return hit total
     */
    public long getHits();

    /**
     * Calculates the index of the largest - last - sample taken at the time in
     * milliseconds.
     * @param timeMillis time in milliseconds
     * @return index of the largest sample for the time
     */
    public int getLargestIndexForTime(long timeMillis);

    /**
     * Get the total number of cache lookups including duplicates.
     * @return lookup total
     */
    public long getLookups();

    /**
     * Return a list of all channels that exist in this cache
     * @return the channel numbers that exist in the cache
     */
    public List<Integer> getMeasuredChannels();

    /**
     * Get the total number of cache misses.
     * @return miss total
     */
    public long getMisses();

    /**
     * Get the ratio of cache misses to cache lookups.
     * @return miss ratio
     */
    public double getMissRatio();

    /**
     * Gets the sample at the specified index in the cache.
     * @param index index of sample
     * @return sample data
     */
    public Sample getSample(int index);

    /**
     * Get the sample at a specified time.
     * @param milliseconds time in milliseconds
     * @return the sample at the time
     */
    public Sample getSampleAtTimestamp(long milliseconds);

    /**
     * Gets the number of samples in this dataset
     * @return the sample count
     */
    public long getSampleCount();

    /**
     * Gets the number of samples within the specified timestamps.
     * @param start starting timestamp to begin samples
     * @param stop timestamp to stop including samples
     * @return the sample count
     */
    public long getSampleCount(long start, long stop);

    /**
     * Returns an iterator to traverse this SampleCache by index.
     * @param start starting index
     * @param stop stopping index
     * @return an iterator, using the provided range
     */
    public Iterator<Sample> getSamples(int start, int stop);

    /**
     * Returns the samples of the given schedules between the two timestamps.
     * @param scheduleIds schedules to include
     * @param start starting timestamp
     * @param stop stopping timestamp
     * @return the samples in the given range, empty by default
     */
    default List<Sample> getSamples(List<Integer> scheduleIds, long start, long stop){
        // Implementations that cannot span schedules keep this empty result, so callers must
        // accept an empty list rather than null.
        return Collections.emptyList();
    }

    /**
     * Returns an iterator of samples within the given time range.
     * @param range the time range
     * @return an iterator of samples within the range
     */
    public Iterator<Sample> getSamplesByTime(Range range);

    /**
     * Returns an iterator of samples between the start and stop times specified.
     * @param start the beginning of the range
     * @param stop the end of the range
     * @return an iterator of samples within the range
     */
    public Iterator<Sample> getSamplesByTime(double start, double stop);

    /**
     * Calculates the index of the smallest - first - sample taken at
     * the specified time in milliseconds.
     * @param timeMillis time in milliseconds
     * @return index of the smallest sample taken at the same time
     */
    public int getSmallestIndexForTime(long timeMillis);

    /**
     * Returns the earliest to latest timestamps recorded for this SampleCache.
     * @return A DateRange representing the earliest and latest samples in this
     * SampleCache
     */
    public DateRange getTimeRange();

    /**
     * Returns the sample period for this sample cache
     * @return the sample period for this SampleCache
     */
    public int getSamplePeriod();

    /**
     * Returns whether this SampleCache is designed for use with index based iterators
     * or time based, requiring resolution by checking the timestamp of samples.
     * @return true if {@link #getSamples(int, int)} should be used, false if
     * {@link #getSamplesByTime(double, double)} should be used.
     */
    default boolean isIndexBased(){ return true; }

    /**
     * Get a sorted list of samples starting at the sample
     * nearest the specified timestamp and finishing at the page size
     * @param time start time
     * @param pageSize number of samples to return
     * @return list of samples, empty by default
     */
    default List<Sample> getSamplesPage(long time, int pageSize) { return Collections.emptyList(); }

    /**
     * Get samples for the purpose of generating statistics in a tool window.
     *
     * @param time  start time
     * @param rowCount  number of rows would fill the jtable
     * @return list of samples, empty by default
     */
    default List<Sample> getStatisticsPage(long time, int rowCount) { return Collections.emptyList(); }

    /**
     * Gets the next sample in the cache starting at the specified timestamp.
     * @param timestamp last sampled timestep
     * @return the next sample in the cache, null by default
     */
    default Sample getNextSample(long timestamp) { return null; }
}
