package com.jalrivio.ruskin.calibration.validation.pa10;

/**
 * How the reference pressure is corrected in PA10 validation.
 */
public enum Pa10CorrectionMethod {
    /**
     * Fit the reference correction as a line.
     */
    LINEAR,
    /**
     * Correct the reference by a constant shift.
     */
    OFFSET
}
