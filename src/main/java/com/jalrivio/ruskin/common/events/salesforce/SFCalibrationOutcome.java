/*
 * Maps each calibration outcome one to one onto the SFCalibrationStage constant of the same name,
 * which callers reach through getStage.
 */
package com.jalrivio.ruskin.common.events.salesforce;

import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;

public enum SFCalibrationOutcome {

    STORED(SFCalibrationStage.STORED),
    APPROVED(SFCalibrationStage.APPROVED),
    REJECTED(SFCalibrationStage.REJECTED);

    private final SFCalibrationStage stage;

    SFCalibrationOutcome(final SFCalibrationStage pStage) {
        stage = pStage;
    }

    public SFCalibrationStage getStage() {
        return stage;
    }

    /**
     * True only for STORED.
     */
    public boolean isStored() {
        if (this == STORED) {
            return true;
        }

        return false;
    }

}
