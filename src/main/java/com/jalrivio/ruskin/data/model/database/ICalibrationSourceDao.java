package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.filereaders.CalibrationReferenceCSVFile;

/**
 * DAO to read/write CalibrationSources and their samples for more complex
 * calibrations involving multiple reference sources
 */
public interface ICalibrationSourceDao {
    /**
     * Insert a new source that needs to be provided (e.g., user will supply values in the column)
     *
     * @param name Name of the calibration source, e.g., Temperature
     * @param channelId ID of the channel the source belongs to
     * @return ID of the row in the calibration sources table for this source
     */
    int insertSource(String name, int channelId);

    /**
     * Insert a new source that contains a definition.
     *
     * @param name Name of the calibration source.
     * @param definition The definition used to generate the samples
     * @param channelId ID of the channel the source belongs to
     * @return ID of the row in the calibration sources table for this source
     */
    int insertSource(String name, String definition, int channelId);

    /**
     * Insert samples for the calibration source
     *
     * @param sourceId ID of the row in the calibration sources table for this source
     * @param csvFile Details of the samples
     */
    void insertSamples(int sourceId, CalibrationReferenceCSVFile csvFile);
}
