/*
 * Holds one calibration point: the target pressure and temperature the point was set for, the
 * readings from the reference instruments, and the pressure and temperature measured by the
 * device. Every value is set in the constructor and there are no setters. getPressureError derives
 * reference minus measured pressure, and equality and hashing both cover all eight fields.
 */
package com.jalrivio.ruskin.data.pcal;

import java.util.Objects;

public class KellerPressureMeasurement {

    private String reference = "";

    /**
     * These NaN defaults never survive construction, because the constructor assigns every field.
     */
    private double targetPressure = Double.NaN;
    private double targetTemperature = Double.NaN;

    private double referencePressure = Double.NaN;
    private double referenceTemperature = Double.NaN;
    private double referenceBarometer = Double.NaN;

    private double pressure = Double.NaN;
    private double temperature = Double.NaN;

    public KellerPressureMeasurement(String reference, double targetPressure,
                                     double targetTemperature, double referencePressure, double referenceTemperature,
                                     double referenceBarometer, double pressure, double temperature) {
        this.reference = reference;
        this.targetPressure = targetPressure;
        this.targetTemperature = targetTemperature;
        this.pressure = pressure;
        this.temperature = temperature;
        this.referenceBarometer = referenceBarometer;
        this.referencePressure = referencePressure;
        this.referenceTemperature = referenceTemperature;
    }

    public String getReference() {
        return reference;
    }

    public double getTargetPressure() {
        return targetPressure;
    }

    public double getTargetTemperature() {
        return targetTemperature;
    }

    public double getReferencePressure() {
        return referencePressure;
    }

    public double getReferenceTemperature() {
        return referenceTemperature;
    }

    public double getReferenceBarometer() {
        return referenceBarometer;
    }

    public double getPressure() {
        return pressure;
    }

    public double getTemperature() {
        return temperature;
    }

    /**
     * This is the same difference the calibration residual uses in dbar; the result is NaN if
     * either pressure is NaN.
     */
    public double getPressureError() {
        return referencePressure - pressure;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.reference, this.targetPressure, this.targetTemperature, this.temperature,
                this.pressure, this.referenceBarometer, this.referencePressure, this.referenceTemperature);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof KellerPressureMeasurement))
            return false;

        KellerPressureMeasurement other = (KellerPressureMeasurement) obj;

        // Doubles are compared with ==, so two distinct measurements that both hold NaN in the
        // same field are not equal, and a null reference field makes this line throw.
        if (this.reference.equals(other.reference) && this.targetPressure == other.targetPressure && this.targetTemperature == other.targetTemperature && this.temperature == other.temperature && this.pressure == other.pressure && this.referenceBarometer == other.referenceBarometer && this.referencePressure == other.referencePressure && this.referenceTemperature == other.referenceTemperature) {
            return true;
        }
        return false;
    }
}
