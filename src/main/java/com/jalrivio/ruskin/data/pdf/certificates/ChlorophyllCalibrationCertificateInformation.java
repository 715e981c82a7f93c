/*
 * Adds an equation-type string to fluorometer certificate information, with a plain getter and
 * setter.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

public class ChlorophyllCalibrationCertificateInformation extends FluorometerCalibrationCertificateInformation {
  private String equationType;

  public String getEquationType() {
    return this.equationType;
  }

  public void setEquationType(String equationType) {
    this.equationType = equationType;
  }

}
