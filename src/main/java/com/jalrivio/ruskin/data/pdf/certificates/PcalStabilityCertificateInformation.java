/*
 * Carries the inputs the stability certificate reads: the calibration model, the logger model and
 * serial shown in the header, and the rating used to scale the percent-of-full-scale axis.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.pcal.PCalModel;

public class PcalStabilityCertificateInformation {

  private PCalModel pcalModel;
  private String loggerSerial;
  private String loggerModel;
  private int rating;

  /**
   * Leaves every field null or zero until the setters run.
   */
  public PcalStabilityCertificateInformation() {}

  /**
   * Arguments arrive as model, logger model, serial and rating. serialNumber is stored as
   * loggerSerial and pressureRating as rating.
   */
  public PcalStabilityCertificateInformation(
      PCalModel pcalModel, String loggerModel, String serialNumber, int pressureRating) {
    this.pcalModel = pcalModel;
    this.loggerModel = loggerModel;
    this.loggerSerial = serialNumber;
    this.rating = pressureRating;
  }

  public String getLoggerModel() {
    return loggerModel;
  }

  public String getLoggerSerial() {
    return loggerSerial;
  }

  public PCalModel getPcalModel() {
    return pcalModel;
  }

  public int getRating() {
    return rating;
  }

  public void setLoggerModel(String loggerModel) {
    this.loggerModel = loggerModel;
  }

  public void setLoggerSerial(String loggerSerial) {
    this.loggerSerial = loggerSerial;
  }

  public void setPcalModel(PCalModel pcalModel) {
    this.pcalModel = pcalModel;
  }

  public void setRating(int rating) {
    this.rating = rating;
  }
}
