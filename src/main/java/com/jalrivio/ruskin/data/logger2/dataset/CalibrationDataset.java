/*
 * Dataset with channels whose calibration-file kind is read from its database type. Each file-kind
 * check delegates to getDbType, and revertCalibrtions drops the temporary calibration and sensor
 * state on every channel.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;

public interface CalibrationDataset extends DatasetChannels {

    /**
     * Must not return null, because every default check calls a method on the result.
     */
    DBType getDbType();

    default boolean isConductivityCalibrationFile() {
        return getDbType().isCcal();
    }

    default boolean isConductivityLinearityTestFile() {
        return getDbType().isCcalLinearity();
    }

    default boolean isGainCalibrationFile() {
        return getDbType().isGainCal();
    }

    default boolean isOpticalCalibrationFile() { return getDbType().isOpticalCalibration(); }

    default boolean isPa10CalibrationFile() { return getDbType().isPa10Calibration(); }

    default boolean isPaa10CalibrationFile() { return getDbType().isPaa10Calibration(); }

    default boolean isPcalFile() { return getDbType().isPcalFile(); }

    default boolean isRadiometerCalibrationFile() {
        return getDbType().isRadiometerCalibration();
    }

    default boolean isSecondaryCalibrationFile() {
        return getDbType().isSecondaryCalibrationFile();
    }

    default void revertCalibrtions() {
        for (L2RuskinChannel channel: getChannels()) {
            // Each channel resets its temporary calibration and then its temporary sensor.
            channel.resetTemporaryCalibration();
            channel.resetTemporarySensor();
        }
    }

}
