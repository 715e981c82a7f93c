package com.jalrivio.ruskin.data.factory.calibration.conductivity;

/**
 * Data structure for temperature correction results.
 *
 * Holds the values calculated for a single bath temperature:
 * the raw input, the calculated value and its residual.
 */
public class TemperatureCorrectionInformation {

    // Reference temperature
    private double bathTemperature;

    // Input: Raw measurements
    private double voltageRatio;

    // Output: Calculated values
    private double calculatedValue;

    // Analysis: Residual from model
    private double residual;

    /**
     * Set only through the constructor or setHasError; nothing here derives it from the residual.
     */
    private boolean error = false;

    /**
     * Default constructor.
     */
    public TemperatureCorrectionInformation() {
    }

    /**
     * Constructor for temperature correction information.
     *
     * @param bathTemperature Reference temperature in °C
     * @param voltageRatio Measured voltage ratio
     * @param calculatedValue Calculated value
     * @param residual Residual of the calculated value
     * @param error Whether there was an error in calculation
     */
    public TemperatureCorrectionInformation(
            double bathTemperature,
            double voltageRatio,
            double calculatedValue,
            double residual,
            boolean error) {

        this.bathTemperature = bathTemperature;
        this.voltageRatio = voltageRatio;
        this.calculatedValue = calculatedValue;
        this.residual = residual;
        this.error = error;
    }

    // === Getters ===

    public double getBathTemperature() {
        return bathTemperature;
    }

    public double getCalculatedValue() {
        return calculatedValue;
    }

    public double getResidual() {
        return residual;
    }

    public double getVoltageRatio() {
        return voltageRatio;
    }

    public boolean hasError() {
        return error;
    }

    // === Setters ===

    public void setBathTemperature(double bathTemperature) {
        this.bathTemperature = bathTemperature;
    }

    public void setCalculatedValue(double calculatedValue) {
        this.calculatedValue = calculatedValue;
    }

    /**
     * The setter name differs from the field and from the getter hasError, so bean tools pairing
     * names by convention will not match them.
     */
    public void setHasError(boolean error) {
        this.error = error;
    }

    public void setResidual(double residual) {
        this.residual = residual;
    }

    public void setVoltageRatio(double voltageRatio) {
        this.voltageRatio = voltageRatio;
    }
}
