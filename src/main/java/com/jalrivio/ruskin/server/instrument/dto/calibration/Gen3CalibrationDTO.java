package com.jalrivio.ruskin.server.instrument.dto.calibration;

import com.jalrivio.ruskin.common.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Gen3 {@see LoggerCalibration} Data Transfer Object.
 */
public class Gen3CalibrationDTO implements CalibrationDTO {
  private long timeLastUpdated;
  private double[] coreCoefficients;
  private int[] correctionChannelIndicies;
  private double[] correctionCoefficients;
  private static final MathContext COEFFICIENT_PRECISION = new MathContext(8);

  private final int index;

  public Gen3CalibrationDTO(int index) {
    this.index = index;
  }

  @Override
  public int getIndex() {
    return index;
  }

  @Override public Map<String, String> toMap() {
    Map<String, String> map = new LinkedHashMap<>();
    // "datetime" always comes first, and a LinkedHashMap keeps the c, n, x keys in index order
    // after it. The time is 0 until a with... setter has run.
    map.put("datetime", TimeUtils.formatInstantForLogger2(timeLastUpdated));
    // A null array writes no keys; an empty array also writes none. The keys are c0, c1 and so on,
    // one per element.
    Optional.ofNullable(coreCoefficients).ifPresent(c -> {
      for (int i = 0; i < c.length; i++) {
        map.put(String.format("c%d", i), formatCoefficient(c[i]));
      }
    });
    Optional.ofNullable(correctionChannelIndicies).ifPresent(n -> {
      for (int i = 0; i < n.length; i++) {
        map.put(String.format("n%d", i), String.valueOf(n[i]));
      }
    });
    Optional.ofNullable(correctionCoefficients).ifPresent(x -> {
      for (int i = 0; i < x.length; i++) {
        map.put(String.format("x%d", i), formatCoefficient(x[i]));
      }
    });

    return map;
  }

  /**
   * Converts a logger coefficient value into an unpadded, decimal string. The coefficient
   * is rounded to 8 significant digits. The coefficient string will have no superfluous
   * trailing decimal digits; eg, "22.0" not "22.0000".
   *
   * <p>Zero, NaN or infinite values are not formatted and instead returned by calling
   * {@link String#valueOf(double)}.</p>
   *
   * @param value The coefficient value.
   * @return The string-formatted coefficient.
   */
  static String formatCoefficient(double value) {
    // String.valueOf gives "0.0", "NaN", "Infinity" or "-Infinity"; BigDecimal cannot represent
    // NaN or infinities and would throw.
    if (value == 0d || Double.isNaN(value) || Double.isInfinite(value)) {
      return String.valueOf(value);
    }

    // new BigDecimal(double) keeps the exact binary value, so the rounding to 8 significant digits
    // is what hides artefacts; for example 0.1 becomes "0.1" rather than a long expansion.
    BigDecimal newValue = new BigDecimal(value)
            // Round to the nearest 8 significant digits.
            .round(COEFFICIENT_PRECISION)
            // Remove trailing zeros from the fractional part.
            .stripTrailingZeros();

    // Values which are ONLY integers are silly to represent with scientific
    // notation, eg "2E+1" for 20, so we avoid it with .setScale(0).
    if (newValue.scale() < 0) {
      // A negative scale means trailing integer zeros were stripped, for example 20 becomes 2E+1
      // with scale -1; setScale(0) restores 20 without changing the value.
      newValue = newValue.setScale(0);
    }

    // Values which have no fractional part must have a trailing ".0" appended, eg
    // "13.0".
    if (newValue.scale() == 0) {
      // Both the integer case and a value like 13 that rounds to scale 0 end here, so "13" becomes
      // "13.0".
      newValue = newValue.setScale(1);
    }

    return newValue.toString();
  }

  /**
   * @param coreCoefficients The coefficients for the *core* part of the calculation.
   */
  public Gen3CalibrationDTO withCoreCoefficients(double... coreCoefficients) {
    // The caller's array is stored, not copied, so later changes to it show up in toMap.
    this.coreCoefficients = coreCoefficients;
    // Every setter resets the timestamp, so "datetime" reflects the most recent with... call, not
    // the time the calibration was built.
    this.updateTimeLastUpdated();
    return this;
  }

  /**
   * @param correctionChannelIndicies The index for the channel used for correction.
   */
  public Gen3CalibrationDTO withCorrectionChannelIndicies(int... correctionChannelIndicies) {
    this.correctionChannelIndicies = correctionChannelIndicies;
    this.updateTimeLastUpdated();
    return this;
  }

  /**
   * @param correctionCoefficients The coefficients for the *correction* part of the calculation.
   */
  public Gen3CalibrationDTO withCorrectionCoefficients(double... correctionCoefficients) {
    this.correctionCoefficients = correctionCoefficients;
    this.updateTimeLastUpdated();
    return this;
  }

  private void updateTimeLastUpdated() {
    this.timeLastUpdated = System.currentTimeMillis();
  }
}
