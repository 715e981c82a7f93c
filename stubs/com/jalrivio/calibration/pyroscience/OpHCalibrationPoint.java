/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * One calibration reading: the optical signal R, the reference pH, the temperature (°C) and the
 * salinity (g/L).
 */
public record OpHCalibrationPoint(double r, double pH, double temperature, double salinity) {
}
