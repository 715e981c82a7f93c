/*
 * Declares the calibration side of an RSK file. It reads reference data for a calibration source,
 * optionally narrowed by a start and end time, an anchor depth or a channel number. It also lists
 * and looks up calibration sources, adds reference data under a source ID, and stores or reads
 * calibration properties as string pairs.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.List;
import java.util.Map;

public interface CalibrationFileManager extends RskFile {
    public List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, long startTime, long endTime);
    public List<String> getCalibrationSourceTypes();
    public int addCalibrationReferenceData(List<ReferenceData> referenceData, int calSourceID);

    public int getCalibrationSourceID(String name);

    /**
     * This uses the CalibrationSource type from the calibration package, not the pcal one imported
     * above. The one-argument getCalibrationReferenceData below takes this same type.
     */
    List<com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource> getCalibrationSources();

    List<ReferenceData> getCalibrationReferenceData(com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource source);

    List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, double anchorDepth, long startTime,
                                                    long endTime);

    List<ReferenceData> getCalibrationReferenceData(CalibrationSource source, int chNum,
                                                    long startTime,
                                                    long endTime);

    void insertCalibrationProperties(Map<String, String> calibrationProperties);

    @Override
    Map<String, String> selectCalibrationProperties();

}
