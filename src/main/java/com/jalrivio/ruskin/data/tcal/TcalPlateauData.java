/*
 * Holds the results for one plateau: the sample index, the logger average and standard deviation,
 * the bath value and its standard deviation, and an optional residual. All fields are boxed, so
 * any of them may be null. Setters let a caller fill in or replace values after construction.
 */
package com.jalrivio.ruskin.data.tcal;

public class TcalPlateauData {

  private Double average;
  private Double bathStandardDeviation;
  private Double bathValue;
  private Double residual;
  private Integer sampleIndex;
  private Double standardDeviation;

  /**
   * Leaves residual null, for use before a residual has been computed.
   */
  public TcalPlateauData(Integer sampleIndex, Double average, Double standardDeviation,
      Double bathValue, Double bathStandardDeviation) {
    this.sampleIndex = sampleIndex;
    this.average = average;
    this.standardDeviation = standardDeviation;
    this.bathValue = bathValue;
    this.bathStandardDeviation = bathStandardDeviation;
  }

  /**
   * Residual comes before bathStandardDeviation here, unlike the five-argument form, so positional
   * Double arguments are easy to swap unnoticed.
   */
  public TcalPlateauData(Integer sampleIndex, Double average, Double standardDeviation,
      Double bathValue, Double residual, Double bathStandardDeviation) {
    this.sampleIndex = sampleIndex;
    this.average = average;
    this.standardDeviation = standardDeviation;
    this.bathValue = bathValue;
    this.residual = residual;
    this.bathStandardDeviation = bathStandardDeviation;
  }

  public Double getAverage() {
    return average;
  }

  public Double getBathStandardDeviation() {
    return bathStandardDeviation;
  }

  public Double getBathValue() {
    return bathValue;
  }

  public Double getResidual() {
    return residual;
  }

  public Integer getSampleIndex() {
    return sampleIndex;
  }

  public Double getStandardDeviation() {
    return standardDeviation;
  }

  public void setAverage(Double average) {
    this.average = average;
  }

  public void setBathStandardDeviation(Double bathStandardDeviation) {
    this.bathStandardDeviation = bathStandardDeviation;
  }

  public void setBathValue(Double bathValue) {
    this.bathValue = bathValue;
  }

  public void setResidual(Double residual) {
    this.residual = residual;
  }

  public void setSampleIndex(Integer sampleIndex) {
    this.sampleIndex = sampleIndex;
  }

  public void setStandardDeviation(Double standardDeviation) {
    this.standardDeviation = standardDeviation;
  }

}
