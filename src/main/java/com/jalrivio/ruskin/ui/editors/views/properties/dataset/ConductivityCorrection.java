package com.jalrivio.ruskin.ui.editors.views.properties.dataset;

import com.jalrivio.ruskin.rcp.l10n.Messages;

/**
 * Table row standing for a dataset's four conductivity correction coefficients.
 */
public class ConductivityCorrection {
  
  private final String name = Messages.ConductivityCorrection;
  private final Double[] conductivityCoefficients;
  
  /**
   * Instantiates a new conductivity correction.
   *
   * @param conductivityCoefficients the coefficients
   */
  public ConductivityCorrection(Double[] conductivityCoefficients) {
    // The array is cloned, so later changes to the caller's array do not reach this row; the array
    // must have at least four entries for the getters.
    this.conductivityCoefficients = conductivityCoefficients.clone();
  }

  /**
   * @return the first conductivity coefficient
   */
  public Double getC1() {
    return conductivityCoefficients[0];
  }

  public Double getC2() {
    return conductivityCoefficients[1];
  }

  public Double getC3() {
    return conductivityCoefficients[2];
  }

  public Double getC4() {
    return conductivityCoefficients[3];
  }  

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {
    return name;
  }
}
