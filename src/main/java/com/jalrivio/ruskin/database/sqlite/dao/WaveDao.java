package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.List;
import java.util.Set;

/**
 * Sample storage for one schedule, whose channel columns are added by channel ID.
 */
public interface WaveDao
{

    void addColumns(Integer[] channelIds);

    void clear(int scheduleId);

    /**
     * Inserts the sample data points.
     *
     * @param oldestSchedule the schedule ID
     * @param samplesPerChannel the total channel count
     * @param sampleList the samples to save
     * @param activeIndices the channel offsets within the scan
     */
    int insertSamples(int oldestSchedule, int samplesPerChannel, Set<Sample> sampleList, int[] activeIndices);

    /**
     * Fetches the active channel data for the samples in the given time region.
     * @param oldestId the oldest schedule number
     * @param activeIndices the indices of the active channels
     * @param startTimestamp the start time in epoch time
     * @param endTimestamp the end time
     * @return the list of samples in the given time region
     */
    List<Sample> selectSampleData(int oldestId, int[] activeIndices, long startTimestamp, long endTimestamp);
}
