/*
 * Selects offset, scalar or both adjustments; BOTH returns true from both include checks.
 */
package com.jalrivio.ruskin.calibration.gcal;

public enum GainCalibrationMode {
  OFFSET,
  SCALAR,
  BOTH;

  public boolean includesOffset() {
    return this != SCALAR;
  }

  public boolean includesScalar() {
    return this != OFFSET;
  }
}
