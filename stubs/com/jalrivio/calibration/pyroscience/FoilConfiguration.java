/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * A foil and the registers written for it.
 */
public record FoilConfiguration(Foil foil, CalibrationRegisters calibrationRegisters,
		SettingsRegisters settingsRegisters) {
}
