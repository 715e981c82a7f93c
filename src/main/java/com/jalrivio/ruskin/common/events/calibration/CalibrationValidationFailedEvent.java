/*
 * Posted on the validation FAILED topic with the dataset, the validation type and a text
 * describing the failure.
 */
package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

@Topic(topic = "com/jalrivio/ruskin/events/calibration/validation/FAILED")
public class CalibrationValidationFailedEvent extends CalibrationValidationEvent {

    private final String errorMessage;

    public CalibrationValidationFailedEvent(RSKDataset dataset, CalibrationValidationType type, final String errorMessage) {
        super(dataset, type);
        // The base class null-checks dataset and type, but the error message is stored unchecked
        // and may be null.
        this.errorMessage = errorMessage;
    }

    /**
     * @return the error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
