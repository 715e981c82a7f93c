/*
 * Posted on the validation REQUESTED topic to ask for a validation of the given type on a dataset.
 * It adds no state beyond the base class, which rejects null arguments.
 */
package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

@Topic(topic = "com/jalrivio/ruskin/events/calibration/validation/REQUESTED")
public class CalibrationValidationRequestedEvent extends CalibrationValidationEvent {

    public CalibrationValidationRequestedEvent(RSKDataset dataset, CalibrationValidationType type) {
        super(dataset, type);
    }
}
