package com.jalrivio.ruskin.calibration.oph;

/**
 * The per-instrument state shown during an optical pH foil replacement.
 */
public enum OpHOperationStatus {
    /**
     * WORKING is sent first, then DONE or ERROR.
     */
    WORKING,
    DONE,
    ERROR
}
