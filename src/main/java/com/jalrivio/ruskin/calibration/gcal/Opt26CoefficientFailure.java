/*
 * Records a failed coefficient's index and value, and looks up its name, parameter and limit text
 * from Opt26CoefficientValidator by that index.
 */
package com.jalrivio.ruskin.calibration.gcal;

/** One failed Opt26 coefficient, by index and value. */
public record Opt26CoefficientFailure(int index, double value) {

  public String name() {
    return Opt26CoefficientValidator.getName(index);
  }

  public String parameter() {
    return Opt26CoefficientValidator.getParameter(index);
  }

  public String limitDescription() {
    return Opt26CoefficientValidator.getLimitDescription(index);
  }
}
