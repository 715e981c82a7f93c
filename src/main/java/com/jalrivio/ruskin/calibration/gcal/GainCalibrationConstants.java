/*
 * Holds the standard-deviation tolerances for a gain calibration's optical signal and reference
 * readings.
 */
package com.jalrivio.ruskin.calibration.gcal;

public final class GainCalibrationConstants {
  public static final double OPTICAL_SIGNAL_STD_DEV_TOLERANCE = 0.00000035d;

  public static final double OPTICAL_REFERENCE_STD_DEV_TOLERANCE = 0.000013d;

  private GainCalibrationConstants() {}
}
