/*
 * Read-only view of one calibration point: reference, residual, and averaged raw and calibrated
 * values.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

public interface CalibrationDataPoint {

    double getReferenceValue();

    double getCalibrationResidual();

    double getAverageRawValue();

    double getAverageCalibratedValue();

}
