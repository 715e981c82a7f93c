/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * What a calibration finds: the optical signal R of the fully deprotonated (top) and fully
 * protonated (bottom) indicator at the reference temperature.
 */
public record OpHCalibrationResult(double top, double bottom) {
}
