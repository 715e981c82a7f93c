/*
 * Pairs a gain calibration save's success flag with its message; each factory fixes the flag.
 */
package com.jalrivio.ruskin.calibration.gcal;

public record GainCalibrationSaveResult(boolean succeeded, String message) {
  public static GainCalibrationSaveResult success(String message) {
    return new GainCalibrationSaveResult(true, message);
  }

  public static GainCalibrationSaveResult failure(String message) {
    return new GainCalibrationSaveResult(false, message);
  }
}
