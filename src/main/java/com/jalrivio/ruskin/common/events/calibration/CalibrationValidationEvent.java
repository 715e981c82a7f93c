/*
 * Package-private base for the validation REQUESTED, FINISHED and FAILED events, holding the
 * dataset under validation and the kind of validation.
 */
package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.util.Objects;

abstract class CalibrationValidationEvent extends EventObject {

    private final RSKDataset dataset;

    private final CalibrationValidationType type;

    public CalibrationValidationEvent(final RSKDataset dataset, final CalibrationValidationType type) {
        // The dataset also serves as the source handed to EventObject.
        super(dataset);
        // requireNonNull makes a null dataset or type fail here with NullPointerException, so both
        // getters never return null.
        this.dataset = Objects.requireNonNull(dataset);
        this.type = Objects.requireNonNull(type);
    }

    /**
     * @return the dataset
     */
    public RSKDataset getDataset() {
        return dataset;
    }

    /**
     * @return the type
     */
    public CalibrationValidationType getType() {
        return type;
    }
}
