/*
 * Names the two validator choices the validation server dispatches on.
 */
package com.jalrivio.ruskin.calibration.validation;

public enum CalibrationValidationType {
    PA10, PAA10
}
