/*
 * Reports the current GainCalibrationStatus of a gain calibration on the gain status UPDATED
 * topic, tied by path to the calibration file it belongs to. Both values are set once in the
 * constructor and exposed read-only.
 */
package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.calibration.gcal.GainCalibrationStatus;
import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * Event dispatched containing the status of a gain calibration.
 * @see GainCalibrationStatus
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/calibration/gain/status/UPDATED")
public class GainCalibrationStatusEvent extends EventObject
{
    /**
     * Identifies which calibration file the status refers to.
     */
    private final String calibrationFilePath;
    private final GainCalibrationStatus status;

    public GainCalibrationStatusEvent(Object source, String calibrationFilePath, GainCalibrationStatus status) {
        super(source);
        this.calibrationFilePath = calibrationFilePath;
        this.status = status;
    }

    public String getCalibrationFilePath() {
        return calibrationFilePath;
    }

    public GainCalibrationStatus getStatus() {
        return status;
    }

}
