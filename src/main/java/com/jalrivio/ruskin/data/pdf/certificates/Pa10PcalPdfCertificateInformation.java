/*
 * Holds the values a pressure offset and full scale certificate needs on top of the general
 * calibration details. These are logger and sensor identity, pressure range, accuracy limits, core
 * head values, correction coefficients, adjustment flags, and the offset and full scale adjustment
 * readings. Setters fill it field by field, and certificate builders read it back through getters.
 * Several getters derive their result: the core head list falls back to the single value, the full
 * scale pressure falls back to the rating, and the coefficient and adjustment lists come back as
 * copies.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pcal.KellerPressureCalibrationInformation;
import com.jalrivio.ruskin.data.pcal.PressureAdjustmentData;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;

import java.util.ArrayList;
import java.util.List;

public class Pa10PcalPdfCertificateInformation extends GeneralCalibrationCertificateInformation {

  public Pa10PcalPdfCertificateInformation() {}

  /**
   * Copies the general details through the parent; every field declared here starts at its default
   * and must be set afterwards.
   */
  public Pa10PcalPdfCertificateInformation(GeneralCalibrationCertificateInformation information) {
    super(information);
  }

  private String loggerModel;

  private String sensor;

  protected String gaugePressure;

  private int pressureRating;

  private int fullScalePressure;

  /**
   * Defaults used until setNominalAccuracy or setAcceptanceLimit replaces them.
   */
  private double nominalAccuracy = .2;

  private double acceptanceLimit = .4;

  /**
   * Starts empty, which makes getCoreHeadsInMillimeters report the single core head value instead.
   */
  private List<Double> coreHeadsInMillimeters = List.of();
  // The measurement core head in millimeters
  private double coreHeadInMillimeters;

  private KellerPressureCalibrationInformation kellerCalibrationInformation;

  /**
   * Stays null until setCorrectionCoefficients is called; the getter turns null into an empty
   * array.
   */
  private double[] correctionCoefficients;

  // Used for determining if correction coefficients are to be used
  private boolean correctionRequired;

  // Determines the equation
  private String equationType;

  private boolean isSlopeAdjusted = false;
  private boolean isOffsetAdjusted = false;

  /**
   * Both adjustment lists stay null until their setters run. Their getters pass them to
   * List.copyOf, which throws on null, so the setters must be called before the getters.
   */
  private List<PressureAdjustmentData> offsetAdjustmentData;

  private double offsetAdjustmentTemperature;

  private double fullScaleAdjustmentTemperature;

  private List<PressureAdjustmentData> fullScaleAdjustmentData;

  /**
   * The getter and setter hand over this same list instance, so changes a caller makes to it show
   * up here and on the certificate.
   */
  private List<ReferenceStandardEquipment> referenceEquipment = new ArrayList<>();

  private PcalSource pcalSource;

  private String certificateId = "";

  private int channelIndex;

  public double getAcceptanceLimit() {
    return acceptanceLimit;
  }

  public String getCertificateId() {
    return certificateId;
  }

  public int getChannelIndex() {
    return channelIndex;
  }

  public double getCoreHeadInMillimeters() {
    return coreHeadInMillimeters;
  }

  public List<Double> getCoreHeadsInMillimeters() {
    // Example: with no list set and a single core head of 12.5, the result is [12.5]. Once a
    // non-empty list is set, it is returned as stored, already unmodifiable.
    return coreHeadsInMillimeters.isEmpty()
        ? List.of(coreHeadInMillimeters)
        : coreHeadsInMillimeters;
  }

  public double[] getCorrectionCoefficients() {
    // Returns a clone so callers cannot alter the stored coefficients; an unset value reads as an
    // empty array rather than null.
    return correctionCoefficients == null ? new double[] {} : correctionCoefficients.clone();
  }

  public String getEquationType() {
    return equationType;
  }

  public List<PressureAdjustmentData> getFullScaleAdjustmentData() {
    return List.copyOf(fullScaleAdjustmentData);
  }

  public double getFullScaleAdjustmentTemperature() {
    return fullScaleAdjustmentTemperature;
  }

  public String getGaugePressure() {
    return gaugePressure;
  }

  public KellerPressureCalibrationInformation getKellerCalibrationInformation() {
    return kellerCalibrationInformation;
  }

  public String getLoggerModel() {
    return loggerModel;
  }

  public double getNominalAccuracy() {
    return nominalAccuracy;
  }

  public List<PressureAdjustmentData> getOffsetAdjustmentData() {
    return List.copyOf(offsetAdjustmentData);
  }

  public double getOffsetAdjustmentTemperature() {
    return offsetAdjustmentTemperature;
  }

  public PcalSource getPcalSource() {
    return pcalSource;
  }

  /**
   * Returns the pressure rating if full scale pressure is undefined
   *
   * @return The value of this.fullScalePressure if defined, else this.pressureRating
   */
  public int getFullScalePressure() {
    // Example: full scale 0 and rating 750 gives 750; any positive full scale, such as 500, is
    // returned instead of the rating.
    return fullScalePressure > 0 ? fullScalePressure : pressureRating;
  }

  public int getPressureRating() {
    return pressureRating;
  }

  public List<ReferenceStandardEquipment> getReferenceStandards() {
    return referenceEquipment;
  }

  public String getSensor() {
    return sensor;
  }

  public boolean isCorrectionRequired() {
    return correctionRequired;
  }

  public boolean isOffsetAdjusted() {
    return isOffsetAdjusted;
  }

  public boolean isSlopeAdjusted() {
    return isSlopeAdjusted;
  }

  public void setAcceptanceLimit(double acceptanceLimit) {
    this.acceptanceLimit = acceptanceLimit;
  }

  public void setCertificateId(String certificateId) {
    this.certificateId = certificateId;
  }

  public void setChannelIndex(int channelIndex) {
    this.channelIndex = channelIndex;
  }

  public void setCoreHeadInMillimeters(double coreHeadInMillimeters) {
    this.coreHeadInMillimeters = coreHeadInMillimeters;
  }

  public void setCoreHeadsInMillimeters(List<Double> coreHeadsInMillimeters) {
    // The list is copied, so later changes to the caller's list have no effect; a null list or a
    // null element throws.
    this.coreHeadsInMillimeters = List.copyOf(coreHeadsInMillimeters);
    // Keeps the single value in step with the first entry. An empty list leaves the single value
    // as it was, and the getter then falls back to it.
    if(!this.coreHeadsInMillimeters.isEmpty()) {
      this.coreHeadInMillimeters = this.coreHeadsInMillimeters.get(0);
    }
  }

  public void setCorrectionCoefficients(double[] correctionCoefficients) {
    // Stores a clone, so the caller may reuse its array; a null argument throws.
    this.correctionCoefficients = correctionCoefficients.clone();
  }

  public void setCorrectionRequired(boolean correctionRequired) {
    this.correctionRequired = correctionRequired;
  }

  public void setEquationType(String equation) {
    this.equationType = equation;
  }

  public void setFullScaleAdjustmentDataTemperature(double fullScaleAdjustmentTemperature) {
    this.fullScaleAdjustmentTemperature = fullScaleAdjustmentTemperature;
  }

  public void setGaugePressure(String gaugePressure) {
    this.gaugePressure = gaugePressure;
  }

  public void setIsOffsetAdjusted(boolean offsetAdjusted) {
    isOffsetAdjusted = offsetAdjusted;
  }

  public void setKellerInformation(
      KellerPressureCalibrationInformation kellerPressureCalibrationInformation) {
    kellerCalibrationInformation = kellerPressureCalibrationInformation;
  }

  public void setLoggerModel(String loggerModel) {
    this.loggerModel = loggerModel;
  }

  public void setNominalAccuracy(double nominalAccuracy) {
    this.nominalAccuracy = nominalAccuracy;
  }

  public void setOffsetAdjustmentDataTemperature(double offsetAdjustmentTemperature) {
    this.offsetAdjustmentTemperature = offsetAdjustmentTemperature;
  }

  public void setPcalSource(PcalSource pcalSource) {
    this.pcalSource = pcalSource;
  }

  public void setPressureFullScaleAdjustmentData(List<PressureAdjustmentData> data) {
    // Copies into an unmodifiable list, so later changes to the caller's list do not reach the
    // certificate.
    fullScaleAdjustmentData = List.copyOf(data);
  }

  public void setPressureOffsetAdjustmentData(List<PressureAdjustmentData> data) {
    offsetAdjustmentData = List.copyOf(data);
  }

  public void setFullScalePressure(int fullScalePressure) {
    this.fullScalePressure = fullScalePressure;
  }

  public void setPressureRating(int pressureRating) {
    this.pressureRating = pressureRating;
  }

  public void setReferenceStandards(List<ReferenceStandardEquipment> referenceEquipment) {
    this.referenceEquipment = referenceEquipment;
  }

  public void setSensor(String sensor) {
    this.sensor = sensor;
  }

  public void setSlopeAdjusted(boolean isSlopeAdjusted) {
    this.isSlopeAdjusted = isSlopeAdjusted;
  }
}
