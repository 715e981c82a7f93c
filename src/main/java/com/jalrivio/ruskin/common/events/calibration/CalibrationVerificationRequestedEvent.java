/*
 * Posted on the verification REQUESTED topic with the list of calibrations to verify.
 * getCalibrationsAsString joins each calibration's toString output into one string.
 */
package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;

import java.util.List;

@Topic(topic = "com/jalrivio/ruskin/events/calibration/verfication/REQUESTED")
public class CalibrationVerificationRequestedEvent extends EventObject {

    private final List<IL2Calibration> calibrations;

    public CalibrationVerificationRequestedEvent(Object source, List<IL2Calibration> calibrations) {
        super(source);
        // The list is kept as passed, with no copy and no null check.
        this.calibrations = calibrations;

    }

    /**
     * @return the calibrations
     */
    public List<IL2Calibration> getCalibrations() {
        return calibrations;
    }

    public String getCalibrationsAsString() {
        StringBuilder sb = new StringBuilder();
        // Entries are appended with no separator; an empty list yields an empty string, and a null
        // list throws NullPointerException here.
        calibrations.forEach(cal -> sb.append(cal.toString()));
        return sb.toString();
    }
}
