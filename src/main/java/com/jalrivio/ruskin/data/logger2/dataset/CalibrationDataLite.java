/*
 * Immutable value holder for one calibration point: its reference value, residual, and averaged
 * raw and calibrated readings, all fixed at construction.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

public class CalibrationDataLite implements CalibrationDataPoint {
    private final double referenceValue;
    private final double residualValue;
    private final double averageRawValue;
    private final double averageCalibratedValue;

    /**
     * All four arguments are doubles, so the compiler cannot catch a swapped order; pass them as
     * reference, residual, raw average, calibrated average.
     */
    public CalibrationDataLite(double referenceValue, double residualValue, double averageRawValue, double averageCalibratedValue) {
        this.referenceValue = referenceValue;
        this.residualValue = residualValue;
        this.averageRawValue = averageRawValue;
        this.averageCalibratedValue = averageCalibratedValue;
    }

    public double getReferenceValue() {
        return referenceValue;
    }

    /**
     * Returns the residual field under the interface's method name.
     */
    public double getCalibrationResidual() {
        return residualValue;
    }

    public double getAverageRawValue() {
        return averageRawValue;
    }

    public double getAverageCalibratedValue() {
        return averageCalibratedValue;
    }

}
