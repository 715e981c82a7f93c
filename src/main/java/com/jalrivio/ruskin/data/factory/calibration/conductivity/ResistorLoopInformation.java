/*
 * Mutable record of one resistor-loop calibration point, holding its sample index, timestamp,
 * plateau region, measured voltage ratio and deviation, reference resistance and conductivity,
 * calculated conductivity, residuals, and error and enabled flags. Numeric fields hold
 * Double.MAX_VALUE until they are set. The constructors differ only in which of these start out
 * filled.
 */
package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;

public class ResistorLoopInformation implements CalibrationPointInformation, Cloneable {
    private PlateauRegion region = null;
    private int index = 0;
    private Long timestamp = null;
    /**
     * Double.MAX_VALUE here and below marks a value that no constructor or setter has filled yet.
     */
    private double measuredVoltageRatio = Double.MAX_VALUE;
    private double calculatedConductivity = Double.MAX_VALUE;
    private double measuredStandardDeviation = Double.MAX_VALUE;
    private double standardDeviationInRealUnits = Double.MAX_VALUE;
    private double referenceResistance = Double.MAX_VALUE;
    private double referenceConductivity = Double.MAX_VALUE;
    private double residuals = Double.MAX_VALUE;
    private boolean error = false;
    /**
     * Stays true except with the no-argument constructor, which turns it off.
     */
    private boolean enabled = true;
    
    /**
     * Builds an empty, disabled point with index 0 and every measurement left at Double.MAX_VALUE.
     */
    public ResistorLoopInformation() {
        this.enabled = false;
    }
    
    /**
     * Builds an enabled point with only the sample index set.
     */
    public ResistorLoopInformation(int sampleIndex) {
        this.index = sampleIndex;
    }
    
    /**
     * Leaves both standard deviations, the region and the timestamp unset.
     */
    public ResistorLoopInformation(int sampleIndex, double refResistance, double refConductivity, double voltageRatio, double calcConductivity, double residual) {
        this.index = sampleIndex;
        this.referenceResistance = refResistance;
        this.referenceConductivity = refConductivity;
        this.measuredVoltageRatio = voltageRatio;
        this.calculatedConductivity = calcConductivity;
        this.residuals = residual;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    public double getCalculatedConductivity() {
        return calculatedConductivity;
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

    public double getReferenceConductivity() {
        return this.referenceConductivity; 
    }
    
    public double getReferenceResistance() {
        return referenceResistance;
    }
    
    public PlateauRegion getRegion() {
        return region;
    }

    public double getResiduals() {
        return residuals;
    }
    
    public double getStandardDeviationInRealUnits() {
        return standardDeviationInRealUnits;
    }
    
    public boolean hasError() {
        return error;
    }

    @Override
    public boolean hasErrors() {
        return hasError();
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setCalculatedConductivity(double calculatedConductivity) {
        this.calculatedConductivity = calculatedConductivity;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setHasError(boolean error) {
        this.error = error;
    }
    
    @Override
    public void setIndex(int index) {
        this.index = index;
    }
    
    @Override
    public void setMeasuredStandardDeviation(double measuredStandardDeviation) {
        this.measuredStandardDeviation = measuredStandardDeviation;
    }
    
    @Override
    public void setMeasuredVoltageRatio(double measuredVoltageRatio) {
        this.measuredVoltageRatio = measuredVoltageRatio;
    }

    public void setReferenceConductivity(double referenceConductivity) {
        this.referenceConductivity = referenceConductivity;
    }

    public void setReferenceResistance(double referenceResistance) {
        this.referenceResistance = referenceResistance;
    }

    public void setRegion(PlateauRegion region) {
        this.region = region;
    }

    public void setResiduals(double residuals) {
        this.residuals = residuals;
    }

    public void setStandardDeviationInRealUnits(double standardDeviationInRealUnits) {
        this.standardDeviationInRealUnits = standardDeviationInRealUnits;
    }

    @Override
    public Long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
