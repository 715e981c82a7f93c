package com.jalrivio.ruskin.data.pdf.certificates;

public class GeneralCalibrationCertificateInformation {
  private double[] coefficients;
  private String marketingName;
  private String serialNumber;
  private String fileName = "";
  private long measurementDate;
  /**
   * Issue date defaults to construction time, so an unset value is when the object was made.
   */
  private long issueDate = System.currentTimeMillis();
  private String operator;
  private String approver;

  public GeneralCalibrationCertificateInformation() {
    // Nothing to do.
  }

  /**
   * Copy constructor: the coefficients are cloned through the setter, so the copies do not share
   * an array; strings are immutable and shared.
   */
  public GeneralCalibrationCertificateInformation(final GeneralCalibrationCertificateInformation other) {
    approver = other.approver;
    setCoefficients(other.coefficients);
    fileName = other.fileName;
    issueDate = other.issueDate;
    marketingName = other.marketingName;
    measurementDate = other.measurementDate;
    operator = other.operator;
    serialNumber = other.serialNumber;
  }

  /**
   * @return the approver
   */
  public String getApprover() {
    return approver;
  }

  /**
   * @return the coefficients
   */
  public double[] getCoefficients() {
    // Returns a copy, so callers cannot change the stored coefficients; null stays null.
    return coefficients == null ? null : coefficients.clone();
  }

  /**
   * @return the fileName
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * @return the issueDate
   */
  public long getIssueDate() {
    return issueDate;
  }

  /**
   * @return the marketingName
   */
  public String getMarketingName() {
    // Never returns null; a missing marketing name comes back as an empty string.
    return marketingName == null ? "" : marketingName;
  }

  /**
   * @return the measurementDate
   */
  public long getMeasurementDate() {
    return measurementDate;
  }

  /**
   * @return the operator
   */
  public String getOperator() {
    return operator;
  }

  /**
   * @return the serialNumber
   */
  public String getSerialNumber() {
    return serialNumber;
  }

  /**
   * @param approver
   *          the approver to set
   */
  public void setApprover(final String approver) {
    this.approver = approver;
  }

  /**
   * @param coefficients
   *          the coefficients to set
   */
  public void setCoefficients(final double[] coefficients) {
    // Stores a clone, so later changes to the caller's array do not reach this object.
    this.coefficients = coefficients == null ? null : coefficients.clone();
  }

  /**
   * @param fileName
   *          the fileName to set
   */
  public void setFileName(final String fileName) {
    this.fileName = fileName;
  }

  /**
   * @param issueDate
   *          the issueDate to set
   */
  public void setIssueDate(final long issueDate) {
    this.issueDate = issueDate;
  }

  /**
   * @param marketingName
   *          the marketingName to set
   */
  public void setMarketingName(final String marketingName) {
    this.marketingName = marketingName;
  }

  /**
   * @param measurementDate
   *          the measurementDate to set
   */
  public void setMeasurementDate(final long measurementDate) {
    this.measurementDate = measurementDate;
  }

  /**
   * @param operator
   *          the operator to set
   */
  public void setOperator(final String operator) {
    this.operator = operator;
  }

  /**
   * @param serialNumber
   *          the serialNumber to set
   */
  public void setSerialNumber(final String serialNumber) {
    this.serialNumber = serialNumber;
  }

}
