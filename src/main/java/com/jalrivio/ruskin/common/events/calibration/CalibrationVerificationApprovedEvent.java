/*
 * Signals on the verification APPROVED topic and carries nothing but its source object.
 */
package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/calibration/verfication/APPROVED")
public class CalibrationVerificationApprovedEvent extends EventObject {

    public CalibrationVerificationApprovedEvent(Object source) {
        super(source);

    }
}
