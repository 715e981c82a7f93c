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

    void clear(int datasetId);

    /**
     * Inserts the sample data points.
     *
     * @param datasetId the dataset ID
     * @param scheduleId the schedule ID
     * @param sampleList the samples to save
     * @param activeIndices the channel offsets within the scan
     */
    int insertSamples(int datasetId, int scheduleId, Set<Sample> sampleList, int[] activeIndices);

    /**
     * Fetches the active channel data for the samples in the given time region.
     * @param scheduleId the schedule ID
     * @param activeIndices the indices of the active channels
     * @param startTimestamp the start time in epoch time
     * @param endTimestamp the end time
     * @return the list of samples in the given time region
     */
    List<Sample> selectSampleData(int scheduleId, int[] activeIndices, long startTimestamp, long endTimestamp);
}
