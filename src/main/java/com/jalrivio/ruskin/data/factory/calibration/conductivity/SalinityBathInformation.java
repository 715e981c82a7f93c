/*
 * Holds one conductivity-calibration bath point: its reference salinity and conductivity, bath
 * temperature, measured voltage ratio and its standard deviation, residual, timestamp and the
 * calibration and plateau regions attached to it. Callers fill it through constructors and
 * setters, and updateRawValuesWithTemperature pulls averaged raw values and a mean bath
 * temperature from a dataset. The error flag is recomputed by checkForErrors, which
 * setReferenceSalinity calls, so the calibration region should be attached before the salinity is
 * set.
 */
package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;

public class SalinityBathInformation implements CalibrationPointInformation {

    private boolean enabled = true;
    private boolean hasErrors = false;
    private int index;
    private Long timestamp = null;

    private String bathName;
    private double bathTemperature;
    private double measuredVoltageRatio;
    private double measuredStandardDeviation;
    private double referenceConductivity;
    private double referenceSalinity = 0;

    private double residuals;

    private CalibrationRegion calibrationRegion;
    private PlateauRegion plateauRegion;

    /**
     * A point made with no arguments starts disabled and marked as erroneous. The other two
     * constructors keep the field defaults instead, which are enabled and error-free.
     */
    public SalinityBathInformation() {
        this.enabled = false;
        this.hasErrors = true;
    }

    public SalinityBathInformation(int index) {
        this.index = index;
    }

    /**
     * Stores the reference salinity directly rather than through setReferenceSalinity, so
     * checkForErrors does not run. hasErrors therefore stays false, even for a salinity such as
     * 30, until the flag is next recomputed.
     */
    public SalinityBathInformation(int index, String bathName, double measuredVoltageRatio, double bathTemperature, double referenceSalinity, double referenceConductivity) {
        this.index = index;
        this.bathName = bathName;
        this.measuredVoltageRatio = measuredVoltageRatio;
        this.bathTemperature = bathTemperature;
        this.referenceSalinity = referenceSalinity;
        this.referenceConductivity = referenceConductivity;
    }

    /**
     * Marks the point as erroneous when no calibration region is attached or when the reference
     * salinity falls outside 34 to 37 inclusive. With a region set, 35.0 gives false while 33.9 or
     * 37.1 give true; with no region the flag is true whatever the salinity.
     */
    public void checkForErrors(){
        this.setHasErrors(
                    calibrationRegion == null ||
                    referenceSalinity < 34 || referenceSalinity > 37
        );
    }

    /**
     * The copy carries the index, enabled flag, standard deviation, voltage ratio, residual and
     * timestamp. Bath name, temperature, reference values, regions and the error flag keep the
     * index constructor's defaults, so the copy has hasErrors false and referenceSalinity 0.
     */
    @Override
    public Object clone() {
        SalinityBathInformation info =  new SalinityBathInformation (getIndex());
        info.setEnabled(isEnabled());
        info.setIndex(getIndex());
        info.setMeasuredStandardDeviation(getMeasuredStandardDeviation());
        info.setMeasuredVoltageRatio(getMeasuredVoltageRatio());
        info.setResiduals(getResiduals());
        info.setTimestamp(getTimestamp());
        return  info;
    }

    public String getBathName() { return bathName; }
    public double getBathTemperature() {
        return bathTemperature;
    }
    public CalibrationRegion getCalibrationRegion() {
        return calibrationRegion;
    }
    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public double getMeasuredStandardDeviation() {
        return measuredStandardDeviation;
    }

    @Override
    public double getMeasuredVoltageRatio() {
        return measuredVoltageRatio;
    }
    public PlateauRegion getPlateauRegion() {
        return plateauRegion;
    }

    public double getReferenceConductivity() {
        return referenceConductivity;
    }
    public double getReferenceSalinity() {
        return referenceSalinity;
    }
    public double getResiduals() { return residuals; }
    @Override
    public boolean hasErrors() {
        return hasErrors;
    }
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    public void setBathName(String bathName) { this.bathName = bathName; }
    public void setBathTemperature(double bathTemperature) { this.bathTemperature = bathTemperature; }
    public void setCalibrationRegion(CalibrationRegion calibrationRegion) {
        this.calibrationRegion = calibrationRegion;
    }
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    /**
     * Unboxes its argument, so a null index throws NullPointerException. An int argument resolves
     * to the setIndex(int) overload instead.
     */
    public void setIndex(Integer index) {
        this.index = index;
    }
    @Override
    public void setMeasuredStandardDeviation(double measuredStdDev) {
        this.measuredStandardDeviation = measuredStdDev;
    }

    @Override
    public void setMeasuredVoltageRatio(double measuredVoltageRatio) {
        this.measuredVoltageRatio = measuredVoltageRatio;
    }

    public void setPlateauRegion(PlateauRegion plateauRegion) {
        this.plateauRegion = plateauRegion;
    }

    public void setReferenceConductivity(double referenceConductivity) { this.referenceConductivity = referenceConductivity; }

    /**
     * Re-evaluates the error flag on every call. A region attached later through
     * setCalibrationRegion does not refresh the flag until checkForErrors or this setter runs
     * again.
     */
    public void setReferenceSalinity(double referenceSalinity) {
        this.referenceSalinity = referenceSalinity;
        checkForErrors();
    }
    public void setResiduals(double residuals) { this.residuals = residuals; }


    @Override
    public Long getTimestamp() {
        return timestamp;
    }
    @Override
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Update raw values and the bath temperature from the dataset.
     *
     * @param dataset The dataset containing the data
     * @param index1 Channel index of the measured value
     * @param index2 Temperature channel index
     * @param count Number of samples to average
     */
    public void updateRawValuesWithTemperature(RSKDataset dataset, int index1, int index2, int count) {
        // Both helpers are default methods inherited through CalibrationPointInformation. Raw
        // values come from channel index1 and temperature statistics from channel index2, using
        // the same sample count.
        updateRawValues(dataset, index1, count);

        Statistics tempStats = updateTemperatureValues(dataset, index2, count);
        // When no temperature statistics are returned, the bath temperature keeps its previous
        // value rather than being overwritten.
        if (tempStats != null) {
            // Set the temperature for this salinity bath point
            setBathTemperature(tempStats.getMean());
        }
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

}
