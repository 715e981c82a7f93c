/*
 * Holds one pressure calibration record: descriptive fields for the product, operator and
 * reference instruments, plus a list of KellerPressureMeasurement points. Residuals are derived on
 * demand rather than stored. Each measurement becomes a Residual of reference minus measured
 * pressure, expressed both in dbar and as a percentage of the span between maxPressure and
 * minPressure. The stream helpers then pick the smallest or largest residual by dbar, either
 * across all points or only among those at one target temperature. The file name and operator fall
 * back to "NA" when given null or empty input.
 */
package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.common.utils.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class KellerPressureCalibrationInformation implements Cloneable, Comparable<KellerPressureCalibrationInformation> {
    /**
     * Starts as an empty list. setCalibrationData replaces it with the caller's own list without
     * copying, so later edits to that list are visible here.
     */
    private List<KellerPressureMeasurement> calibrationData;
    private String calibrationId;
    private String creationDate;
    private String fileName = "NA";
    private int maxPressure;
    private int minPressure;
    private String operator = "NA";
    private String pressureAccuracy;
    private String pressureReferenceModel;
    private String pressureReferenceSerialNumber;
    private String pressureReferenceType;
    /**
     * These defaults apply to every new instance until a setter overrides them.
     */
    private String productCategory = "Piezoresistive Pressure Transmitter";
    private String productType = "PA-10LHPXt";
    private String serialNumber = "";
    private String temperatureReferenceModel;
    private String temperatureReferenceSerialNumber;
    private String temperatureReferenceType;
    private int transducerRating;

    public KellerPressureCalibrationInformation() {
        this.calibrationData = new ArrayList<>();
    }

    /**
     * Copies only the pressure range, product category and type, serial number and calibration ID.
     * Every other field takes the constructor's defaults: operator and fileName come back as "NA",
     * and the reference and date fields come back as null. The measurement list is passed by
     * reference, so the clone and this object share it.
     */
    @Override
    public Object clone() {
        KellerPressureCalibrationInformation cloned = new KellerPressureCalibrationInformation();

        cloned.setCalibrationData(calibrationData);
        cloned.setMaxPressure(maxPressure);
        cloned.setMinPressure(minPressure);
        cloned.setProductCategory(productCategory);
        cloned.setProductType(productType);
        cloned.setSerialNumber(serialNumber);
        // A null or empty calibration ID becomes an empty string in the clone.
        cloned.setCalibrationId(StringUtilities.isNullOrEmpty(calibrationId) ? "" : calibrationId);
        return cloned;
    }

    @Override
    public int compareTo(KellerPressureCalibrationInformation o) {
        //!! THIS IS NOT IMPLMENTED
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return false;
    }

    public List<KellerPressureMeasurement> getCalibrationData() {
        return calibrationData;
    }

    public String getCalibrationId() {
        return calibrationId;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getFileName() {
        return fileName;
    }

    public int getMaxPressure() {
        return maxPressure;
    }

    /**
     * Largest dbar residual among points whose target temperature exactly equals targetTemp;
     * returns a NaN pair when no point matches.
     */
    public Residual getMaxResiduals(double targetTemp) {
        return findResidualByTemperature(targetTemp, false);
    }

    public int getMinPressure() {
        return minPressure;
    }

    public Residual getMinResiduals(double targetTemp) {
        return findResidualByTemperature(targetTemp, true);
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Points whose dbar residual is NaN, for example because a reference or measured pressure is
     * missing, are dropped before the reduce, and an empty result gives Residual(NaN, NaN). The
     * comparison uses signed values, not magnitudes: residuals of 0.2, -0.5 and 0.1 dbar give 0.2
     * as the maximum and -0.5 as the minimum.
     */
    public Residual getOverallResidual(boolean minOverall) {
        Optional<Residual> max = calibrationData.stream().map(this::calculateResidual).filter(c -> !Double.isNaN(c.getDbar())).reduce(minOverall ? this::minByDbar : this::maxByDbar);
        return max.orElse(new Residual(Double.NaN, Double.NaN));
    }

    public String getPressureAccuracy() {
        return pressureAccuracy;
    }

    public String getPressureReferenceModel() {
        return pressureReferenceModel;
    }

    public String getPressureReferenceSerialNumber() {
        return pressureReferenceSerialNumber;
    }

    public String getPressureReferenceType() {
        return pressureReferenceType;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public String getProductType() {
        return productType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getTemperatureReferenceModel() {
        return temperatureReferenceModel;
    }

    public String getTemperatureReferenceSerialNumber() {
        return temperatureReferenceSerialNumber;
    }

    public String getTemperatureReferenceType() {
        return temperatureReferenceType;
    }

    public int getTransducerRating() {
        return transducerRating;
    }

    @Override
    public int hashCode() {
        // The hash covers the pressure range, serial number, product fields and measurement list;
        // no other field affects it.
        return Objects.hash(this.maxPressure, this.minPressure, this.serialNumber, this.productCategory, this.productType, this.calibrationData);
    }

    public void setCalibrationData(List<KellerPressureMeasurement> calibrationData) {
        this.calibrationData = calibrationData;
    }

    public void setCalibrationId(String calibrationId) {
        this.calibrationId = calibrationId;
    }

    public void setCreationDate(String generationDate) {
        this.creationDate = generationDate;
    }

    public void setFileName(final String fileName) {
        this.fileName = StringUtilities.isNullOrEmpty(fileName) ? "NA" : fileName;
    }

    public void setMaxPressure(int maxPressure) {
        this.maxPressure = maxPressure;
    }

    public void setMinPressure(int minPressure) {
        this.minPressure = minPressure;
    }

    public void setOperator(final String operatorName) {
        this.operator = StringUtilities.isNullOrEmpty(operatorName) ? "NA" : operatorName;
    }

    public void setPressureAccuracy(String pressureAccuracy) {
        this.pressureAccuracy = pressureAccuracy;
    }

    public void setPressureReferenceModel(String pressureReferenceModel) {
        this.pressureReferenceModel = pressureReferenceModel;
    }

    public void setPressureReferenceSerialNumber(String pressureReferenceSerialNumber) {
        this.pressureReferenceSerialNumber = pressureReferenceSerialNumber;
    }

    public void setPressureReferenceType(String pressureReferenceType) {
        this.pressureReferenceType = pressureReferenceType;
    }

    public void setProductCategory(String productCategory) {
        this.productCategory = productCategory;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTemperatureReferenceModel(String temperatureReferenceModel) {
        this.temperatureReferenceModel = temperatureReferenceModel;
    }

    public void setTemperatureReferenceSerialNumber(String temperatureReferenceSerialNumber) {
        this.temperatureReferenceSerialNumber = temperatureReferenceSerialNumber;
    }

    public void setTemperatureReferenceType(String temperatureReferenceType) {
        this.temperatureReferenceType = temperatureReferenceType;
    }

    public void setTransducerRating(int transducerRating) {
        this.transducerRating = transducerRating;
    }

    /**
     * Example: a reference of 100.3 and a measured 100.0 over a 0 to 200 range give about 0.3 dbar
     * and 0.15 percent of full scale. If maxPressure equals minPressure, the percentage comes out
     * infinite or NaN while the dbar value stays finite.
     */
    private Residual calculateResidual(KellerPressureMeasurement kellerData) {
        double residualFS;
        double residualDBar = kellerData.getReferencePressure() - kellerData.getPressure();
        residualFS = (residualDBar / (maxPressure - minPressure)) * 100d;
        return new Residual(residualDBar, residualFS);
    }

    private Residual findResidualByTemperature(double targetTemp, boolean minDesired) {
        // Double.compare matches target temperatures exactly, so 5.0 does not match 5.0000001. A
        // NaN target does match a NaN argument, because Double.compare treats NaN as equal to
        // itself.
        Optional<Residual> max = calibrationData.stream().filter(c -> Double.compare(c.getTargetTemperature(), targetTemp) == 0).map(this::calculateResidual).filter(c -> !Double.isNaN(c.getDbar())).reduce(minDesired ? this::minByDbar : this::maxByDbar);
        return max.orElse(new Residual(Double.NaN, Double.NaN));
    }

    /**
     * On a tie the second argument wins, so within a reduce the later of two equal residuals is
     * kept; minByDbar behaves the same way.
     */
    private Residual maxByDbar(Residual residual1, Residual residual2) {
        return residual1.getDbar() > residual2.getDbar() ? residual1 : residual2;
    }

    private Residual minByDbar(Residual residual1, Residual residual2) {
        return residual1.getDbar() < residual2.getDbar() ? residual1 : residual2;
    }
}
