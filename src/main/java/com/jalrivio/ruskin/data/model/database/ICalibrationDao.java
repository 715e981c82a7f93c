package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;

/**
 * DAO to read/write the Calibration settings from L2 loggers.
 */
public interface ICalibrationDao {
    /**
     * Each of the update methods below writes part of the calibration.
     */
    void updateCalibration(IL2Calibration calibration);
    void updateCoreCoefficients(IL2Calibration calibration);
    void updateCorrectionCoefficients(IL2Calibration calibration);
    void updateCorrectionChannelIndices(IL2Calibration calibration);
}
