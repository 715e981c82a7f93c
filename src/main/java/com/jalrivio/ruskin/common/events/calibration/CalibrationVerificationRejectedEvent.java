/*
 * Signals on the verification REJECTED topic and carries nothing but its source object.
 */
package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/calibration/verfication/REJECTED")
public class CalibrationVerificationRejectedEvent extends EventObject {

    public CalibrationVerificationRejectedEvent(Object source) {
        super(source);
    }

}
