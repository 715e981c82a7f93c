/*
 * Checked exception for a failed pH calibration, built from a message with or without a cause.
 */
package com.jalrivio.ruskin.calibration.oph;

/**
 * Thrown when pH calibration fails
 */
public class OpHCalibrationException extends Exception {
    private static final long serialVersionUID = 1L;

    public OpHCalibrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public OpHCalibrationException(String message) {
        super(message);
    }
}
