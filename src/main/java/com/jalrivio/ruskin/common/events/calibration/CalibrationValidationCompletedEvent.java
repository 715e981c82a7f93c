/*
 * Posted on the validation FINISHED topic when a validation of the given type ends. It carries the
 * result as an untyped Object that subscribers must cast before use.
 */
package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

@Topic(topic = "com/jalrivio/ruskin/events/calibration/validation/FINISHED")
public class CalibrationValidationCompletedEvent extends CalibrationValidationEvent {

    private final Object validationObject;

    public CalibrationValidationCompletedEvent(RSKDataset dataset, CalibrationValidationType type, final Object validationObject) {
        // The base constructor rejects a null dataset or type with NullPointerException.
        super(dataset, type);
        this.validationObject = validationObject;
    }

    public Object getValidationObject() {
        return validationObject;
    }
}
