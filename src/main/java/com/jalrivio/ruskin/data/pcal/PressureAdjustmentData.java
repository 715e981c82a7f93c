/*
 * Mutable record of one pressure adjustment sample: its index, voltage ratio and its deviation,
 * as-found and as-left values with their errors, reference pressure and deviation, temperature,
 * pressureAtm, and the enabled, error, region and pass flags. Every measured double starts as NaN
 * to mark it as not yet set, and reset puts them back there. The int constructor creates an
 * enabled sample tied to an index, while the no-arg one leaves it disabled with index -1.
 * compareTo sorts disabled records before enabled ones, and enabled ones by index.
 */
package com.jalrivio.ruskin.data.pcal;

import java.util.Objects;

public class PressureAdjustmentData implements Cloneable, Comparable<PressureAdjustmentData> {

    /**
     * Stays -1 until a sample index is given through the int constructor, setIndex or clone; reset
     * sets it back to -1.
     */
    private int index = -1;
    private double voltageRatio = Double.NaN;
    private double voltageRatioStandardDeviation = Double.NaN;
    private double asFoundValue = Double.NaN;
    private double asFoundError = Double.NaN;
    private double asLeftValue = Double.NaN;
    private double asLeftError = Double.NaN;
    private double referencePressure = Double.NaN;
    private double referenceStandardDeviation = Double.NaN;
    private double temperature = Double.NaN;
    private double pressureAtm = Double.NaN;
    /**
     * A record is disabled unless built with a sample index or changed through setEnabled or
     * reset.
     */
    private boolean enabled = false;
    /**
     * Starts true, and reset sets it back to true.
     */
    private boolean error = true;
    private boolean isPressureAtmRegion = false;
    private boolean asFoundPass = false;
    private boolean asLeftPass = false;
    /**
     * Starts at 0 rather than NaN, and reset leaves it unchanged, as it does both pass flags.
     */
    private double nominalAccuracy = 0;

    public PressureAdjustmentData() {
        super();
    }

    /**
     * Marks the record enabled at once, so compareTo orders it by this index against other enabled
     * records.
     */
    public PressureAdjustmentData(int sampleIndex) {
        this.index = sampleIndex;
        this.enabled = true;
    }

    public Object clone() {
        PressureAdjustmentData info =  new PressureAdjustmentData();
        info.setAsFoundValue(asFoundValue);
        info.setAsFoundError(asFoundError);
        info.setAsLeftError(asLeftError);
        info.setAsLeftValue(asLeftValue);
        info.setEnabled(enabled);
        info.setError(error);
        info.setIndex(index);
        info.setPressureAtm(pressureAtm);
        info.setPressureAtmRegion(isPressureAtmRegion);
        info.setReferencePressure(referencePressure);
        info.setReferenceStandardDeviation(referenceStandardDeviation);
        info.setTemperature(temperature);
        info.setVoltageRatio(voltageRatio);
        info.setVoltageRatioStandardDeviation(voltageRatioStandardDeviation);
        return info;
    }

    /**
     * Returns 0 at once for the same instance. Two enabled records compare by index: index 4
     * against index 9 gives -1, and equal indices give 0. An enabled record against a disabled one
     * gives 1, so disabled records sort first. Two disabled records always give 0, whatever their
     * indices.
     */
    public int compareTo(PressureAdjustmentData other) {
        if(this.equals(other)) {
            return 0;
        }
        if(enabled && other.isEnabled()) {
            return (index > other.getIndex() ? 1 : (index == other.getIndex() ? 0 : -1));
        }
        if(enabled && !other.isEnabled()) {
            return 1;
        }
        if(!enabled && other.isEnabled()) {
            return -1;
        }
        /* neither are enabled so they are equivalent */
        return 0;
    }

    /**
     * True only when both references point to the same object, so two separate records with
     * identical fields are not equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return false;
    }

    public double getAsFoundError() {
        return asFoundError;
    }

    public boolean getAsFoundPass() {
        return asFoundPass;
    }

    public double getAsFoundValue() {
        return asFoundValue;
    }

    public double getAsLeftError() {
        return asLeftError;
    }

    public boolean getAsLeftPass() {
        return asLeftPass;
    }

    public double getAsLeftValue() {
        return asLeftValue;
    }

    public int getIndex() {
        return index;
    }

    public double getNominalAccuracy() {
        return nominalAccuracy;
    }

    public double getPressureAtm() {
        return pressureAtm;
    }

    public double getReferencePressure() {
        return referencePressure;
    }

    public double getReferenceStandardDeviation() {
        return referenceStandardDeviation;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getVoltageRatio() {
        return voltageRatio;
    }

    public double getVoltageRatioStandardDeviation() {
        return voltageRatioStandardDeviation;
    }

    /**
     * Built from the index, the values and errors, enabled, error, the reference readings,
     * temperature, pressureAtm, voltage ratio and the region flag. Changing any of these changes
     * the hash of a record already held in a hash-based collection.
     */
    public int hashCode() {
        return Objects.hash(index,asFoundError,asFoundValue,asLeftError,asLeftValue,enabled,error,referencePressure,referenceStandardDeviation,temperature,pressureAtm,voltageRatio,voltageRatioStandardDeviation,isPressureAtmRegion);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isError() {
        return error;
    }

    public boolean isPressureAtmRegion() {
        return isPressureAtmRegion;
    }

    /**
     * Clears every measurement to NaN, sets index to -1 and error to true, and clears the region
     * flag. Enabled is taken from the argument instead of a fixed default.
     */
    public void reset(boolean isEnabled) {
        index = -1;
        voltageRatio = Double.NaN;
        voltageRatioStandardDeviation = Double.NaN;
        asFoundValue = Double.NaN;
        asFoundError = Double.NaN;
        asLeftValue = Double.NaN;
        asLeftError = Double.NaN;
        referencePressure = Double.NaN;
        referenceStandardDeviation = Double.NaN;
        temperature = Double.NaN;
        pressureAtm = Double.NaN;
        enabled = isEnabled;
        error = true;
        isPressureAtmRegion = false;
    }

    /**
     * Sets only the as-found and as-left errors back to NaN, keeping the values, flags and index.
     */
    public void resetErrors() {
        asLeftError = Double.NaN;
        asFoundError = Double.NaN;
    }

    public void setAsFoundError(double asFoundError) {
        this.asFoundError = asFoundError;
    }

    public void setAsFoundPass(boolean asFoundPass) {
        this.asFoundPass = asFoundPass;
    }

    public void setAsFoundValue(double asFoundValue) {
        this.asFoundValue = asFoundValue;
    }

    public void setAsLeftError(double asLeftError) {
        this.asLeftError = asLeftError;
    }

    public void setAsLeftPass(boolean asLeftPass) {
        this.asLeftPass = asLeftPass;
    }

    public void setAsLeftValue(double asLeftValue) {
        this.asLeftValue = asLeftValue;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setNominalAccuracy (double nominalAccuracy) {
        this.nominalAccuracy = nominalAccuracy;
    }

    public void setPressureAtm(double pressureAtm) {
        this.pressureAtm = pressureAtm;
    }

    public void setPressureAtmRegion(boolean isPressureAtmRegion) {
        this.isPressureAtmRegion = isPressureAtmRegion;
    }

    public void setReferencePressure(double referencePressure) {
        this.referencePressure = referencePressure;
    }

    public void setReferenceStandardDeviation(double referenceStandardDeviation) {
        this.referenceStandardDeviation = referenceStandardDeviation;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setVoltageRatio(double voltageRatio) {
        this.voltageRatio = voltageRatio;
    }

    public void setVoltageRatioStandardDeviation(double voltageRatioStandardDeviation) {
        this.voltageRatioStandardDeviation = voltageRatioStandardDeviation;
    }
}
