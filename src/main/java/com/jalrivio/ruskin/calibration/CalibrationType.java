/*
 * Maps each calibration kind to a lowercase label and looks a kind up from a label, falling back
 * to UNKNOWN.
 */
package com.jalrivio.ruskin.calibration;

import java.util.Locale;

public enum CalibrationType {
  CONDUCTIVITY("conductivity"),
  CRUDE_OIL("crude oil"),
  TURBIDITY("turbidity"),
  PH("ph"),
  ORP("orp"),
  FLUOROMETER("fluorometer"),
  DO("dissolved oxygen"),
  PAR_LICOR("licor"),
  PAR_BIOSPHERICAL("biospherical"),
  RINKO("rinko"),
  TRANSMITTANCE("transmittance"),
  UNKNOWN("");

  /**
   * Labels are compared under Locale.ROOT case-insensitively, so "PH" finds PH. An empty string
   * matches UNKNOWN's label, and type must not be null.
   */
  public static CalibrationType getType(String type) {
    for (CalibrationType t : CalibrationType.values()) {
      if (t.getType().toLowerCase(Locale.ROOT).equals(type.toLowerCase(Locale.ROOT))) {
        return t;
      }
    }

    return UNKNOWN;
  }

  private final String type;

  CalibrationType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
