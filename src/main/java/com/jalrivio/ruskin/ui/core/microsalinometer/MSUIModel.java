/*
 * Keeps two copies of a micro salinometer description: a baseline taken from the hardware and a
 * working copy that the user interface edits. Each setter for a calibration quantity writes the
 * field on the working copy, and then rebuilds the conductivity correction array and the sample
 * and standard calibrations from the fields. The four full and empty setters first recompute
 * alpha. This keeps the coefficient arrays consistent with the edited fields. isDirty then
 * compares the working copy against the baseline key by key to report unsaved edits.
 */
package com.jalrivio.ruskin.ui.core.microsalinometer;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.data.instruments.L1MSDescription;
import com.jalrivio.ruskin.data.logger2.IDescription;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class MSUIModel {
    
    private static final Logger LOG = Logger.getLogger(MSUIModel.class);
    
    /**
     * Baseline built from the description passed in; only replaced through the constructor or
     * setHwDescription, and used only as the reference for isDirty.
     */
    protected L1MSDescription hwDescription;
    /**
     * Working copy that every getter reads and every setter writes; it starts with the same map as
     * the baseline.
     */
    protected L1MSDescription description;
    
    /**
     * Derives alpha as K15 times the standard span divided by the sample span, truncated to 7
     * places; e.g. K15 1.0, standard 3.0 and 0.0, sample 7.0 and 0.0 gives 0.428571428… and then
     * 0.4285714. Equal sample full and empty values make the division yield infinity or NaN, and a
     * null operand throws on unboxing.
     */
    private void calculateAlpha() {
        Double alpha = description.getK15Value() * ((description.getStandardFull() - description.getStandardEmpty()) / (description.getSampleFull()
                - description.getSampleEmpty()));
        description.setAlpha(truncate(alpha,7));
    }
    
    public Double getAlpha() {
        return description.getAlpha();
    }
    
    
    public String getBottle() {
        return description.getBottle();
    }
    
    public ICalibration[] getCalibrationCoefficients() {
        return description.getCalibrationCoefficients();
    }
    
    public Double[] getConductivityCorrectionCoefficients() {
        return description.getConductivityCorrectionCoefficients();
    }
    
    public L1MSDescription getDescription() {
        return description;
    }
    
    public Integer getFillTimerLength() {
        return description.getFillTimerLength();
    }
    
    public Integer getFlushTimerLength() {
        return description.getFlushTimerLength();
    }
    
    public Double getK15Value() {
        return description.getK15Value();
    }
    
    /**
     * Truncates to one decimal place for display, rounding down, so 19.99 shows as 19.9 while the
     * stored value is unchanged.
     */
    public Double getReferenceTemperature() {
        return truncate(description.getReferenceTemperature(),1);
    }
    
    public Double getSampleEmpty() {
        return description.getSampleEmpty();
    }
    
    public Double getSampleFull() {
        return description.getSampleFull();
    }
    
    public Double getStandardEmpty() {
        return description.getStandardEmpty();
    }
    
    public Double getStandardFull() {
        return description.getStandardFull();
    }
    
    public Double getTempSlopeDriftConstant() {
        return description.getTempSlopeDriftConstant();
    }
    
    public Double getTempZeroDriftConstant() {
        return description.getTempZeroDriftConstant();
    }
    
    /**
     * Returns true at the first key whose value differs from the baseline, where exactly one side
     * null counts as a difference. Arrays are compared element by element, nested descriptions are
     * compared recursively, and any other value is compared with equals.
     */
    public boolean isDirty() {
        for (String key : description.toMap().keySet()) {
            if ((description.toMap().get(key) == null && hwDescription.toMap().get(key) != null)
                    || (description.toMap().get(key) != null && hwDescription.toMap().get(key) == null)) {
                return true;
            }
            if (description.toMap().get(key) == null && hwDescription.toMap().get(key) == null) {
                continue;
            } else if (description.toMap().get(key) instanceof Object[]) {
                // When plain array equality fails, calibrations are compared by their coefficient
                // arrays, so rebuilt GenericCalibration objects holding the same numbers do not
                // count as edits.
                if (!Arrays.equals((Object[]) description.toMap().get(key),(Object[]) hwDescription.toMap().get(key))) {
                    Object[] cal1 = (Object[]) description.toMap().get(key);
                    Object[] cal2 = (Object[]) hwDescription.toMap().get(key);
                    for (int i = 0; i < cal1.length; i++) {
                        // Any array element that is not a GenericCalibration, such as a Double
                        // correction coefficient, makes the description dirty once the arrays
                        // differ.
                        if (!(cal1[i] instanceof GenericCalibration)) {
                            return true;
                        }
                        double[] coeffs1 = ((GenericCalibration)cal1[i]).getCoefficients();
                        double[] coeffs2 = ((GenericCalibration)cal2[i]).getCoefficients();
                        if (!Arrays.equals(coeffs1, coeffs2)) {
                            return true;
                        }
                    }
                }
            } else if (description.toMap().get(key) instanceof IDescription) {
                IDescription innerDescription = (IDescription)description.toMap().get(key);
                IDescription innerHWDescription = (IDescription)hwDescription.toMap().get(key);
                if (isDirty(innerDescription, innerHWDescription)) {
                    return true;
                }
            } else if (!description.toMap().get(key).equals(hwDescription.toMap().get(key))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same key walk as isDirty() for nested descriptions, except that unequal arrays always count
     * as dirty with no coefficient-level comparison.
     */
    private boolean isDirty(IDescription description, IDescription hwDescription) {
        for (String key : description.toMap().keySet()) {
            if ((description.toMap().get(key) == null && hwDescription.toMap().get(key) != null)
                    || (description.toMap().get(key) != null && hwDescription.toMap().get(key) == null)) {
                return true;
            }
            if (description.toMap().get(key) == null && hwDescription.toMap().get(key) == null) {
                continue;
            } else if (description.toMap().get(key) instanceof Object[]) {
                if (!Arrays.equals((Object[]) description.toMap().get(key),(Object[]) hwDescription.toMap().get(key))) {
                    return true;
                }
            } else if (description.toMap().get(key) instanceof IDescription) {
                IDescription innerDescription = (IDescription)description.toMap().get(key);
                IDescription innerHWDescription = (IDescription)hwDescription.toMap().get(key);
                if (isDirty(innerDescription, innerHWDescription)) {
                    return true;
                }
            } else if (!description.toMap().get(key).equals(hwDescription.toMap().get(key))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Both copies are built from the same map, so a fresh model is initially clean; if the map is
     * rejected, only the message is logged.
     */
    public MSUIModel(L1MSDescription description) {
        try {
            this.hwDescription = new L1MSDescription(description.getMap());
            this.description = new L1MSDescription(description.getMap());
        } catch (InvalidDescriptionException e) {
            LOG.error(e.getMessage());
        }
    }
    
    /**
     * Sets alpha directly without recomputing it; a later change to any full or empty value
     * overwrites it through calculateAlpha.
     */
    public void setAlpha(Double alpha) {
        description.setAlpha(alpha);
        updateDescriptionCalibrations();
    }
    
    public void setBottle(String bottleLabel) {
        description.setBottle(bottleLabel);
        updateDescriptionCalibrations();
    }
    
    public void setFillTimerLength(Integer fillTimerLength) { 
        description.setFillTimerLength(fillTimerLength);
    }
    
    public void setFlushTimerLength(Integer flushTimerLength) {
        description.setFlushTimerLength(flushTimerLength);
    }
    
    /**
     * Replaces both the baseline and the working copy, discarding any pending edits, for example
     * after new values have been read from the instrument.
     */
    public void setHwDescription(L1MSDescription description) {
        try {
            this.hwDescription = new L1MSDescription(description.getMap());
            this.description = new L1MSDescription(description.getMap());
        } catch (InvalidDescriptionException e) {
            LOG.error(e.getMessage());
        }
    }
    
    public void setK15Value(Double k15Value) {
        description.setK15Value(k15Value);
        updateDescriptionCalibrations();
    }
    
    public void setReferenceTemperature(Double refTemp) {
        description.setReferenceTemperature(refTemp);
        updateDescriptionCalibrations();
    }
    
    /**
     * Alpha must be recomputed before the calibrations are rebuilt, because the first two sample
     * coefficients depend on it.
     */
    public void setSampleEmpty(Double sampleEmpty) {
        description.setSampleEmpty(sampleEmpty);
        calculateAlpha();
        updateDescriptionCalibrations();
    }
    
    public void setSampleFull(Double sampleFull) {
        description.setSampleFull(sampleFull);
        calculateAlpha();
        updateDescriptionCalibrations();
    }
    
    public void setStandardEmpty(Double standardEmpty) {
        description.setStandardEmpty(standardEmpty);
        calculateAlpha();
        updateDescriptionCalibrations();
    }
    
    public void setStandardFull(Double standardFull) {
        description.setStandardFull(standardFull);
        calculateAlpha();
        updateDescriptionCalibrations();
    }
    
    /**
     * Only replaces the temperature entry in the array; the conductivity coefficients are not
     * rebuilt, since none of the fields they come from change.
     */
    public void setTemperatureCoefficients(ICalibration temperatureCalibration) {
        ICalibration[] calibcoeffs = description.getCalibrationCoefficients();
        //temperature coeffs are at index 1
        calibcoeffs[1] = temperatureCalibration;
        description.setCalibrationCoefficients(calibcoeffs);
    }
    
    public void setTempSlopeDriftConstant(Double driftConst) {
        description.setTempSlopeDriftConstant(driftConst);
        updateDescriptionCalibrations();
    }
    
    public void setTempZeroDriftConstant(Double driftConst) {
        description.setTempZeroDriftConstant(driftConst);
        updateDescriptionCalibrations();
    }
    
    /**
     * Uses floor, so negative values move away from zero: -1.23456 at one place becomes
     * floor(-12.3456)/10 = -1.3.
     */
    private Double truncate(double value, int places) {
        double multiplier = Math.pow(10, places);
        return Math.floor(multiplier * value)/multiplier;
    }
    
    /**
     * Regenerates every derived coefficient from the working fields. The bottle label is packed
     * into the raw bits of the fourth correction coefficient, and the sample and standard
     * calibrations are rebuilt. Every setter that changes a field these read calls this method
     * last.
     */
    private void updateDescriptionCalibrations() {
        StringBuilder sb = new StringBuilder();
        // Encode the bottle number into the fourth conductivity correction coefficient
        String newBottleNumber = description.getBottle();
        // prefix with a fixed marker to identify the micro salinometer
        sb.append(Integer.toHexString(54));
        sb.append(Integer.toHexString(49));
        sb.append(Integer.toHexString(0x00));
        sb.append(Integer.toHexString(0x00));
        // Characters are appended from last to first, so the first character ends up in the lowest
        // byte. The hardware model reads the label back from that end.
        for (int i = newBottleNumber.length() - 1; i >= 0; i--) {
            char c = newBottleNumber.charAt(i);
            Integer test = Integer.valueOf(c);
            sb.append(Integer.toHexString(test));
        }
        
        // The hex digits are parsed as one long and reinterpreted as a double's raw bits, so the
        // label travels inside an ordinary coefficient value.
        long bits = Long.parseLong(sb.toString(), 16);
        Double condcorr4 = Double.longBitsToDouble(bits);
        
        // Slot order matches what the hardware model reads: standard full, sample full, K15, then
        // the encoded bottle.
        Double[] condCorrCoeffs = {0.0, 0.0, 0.0, condcorr4};
        
        condCorrCoeffs[0] = description.getStandardFull();
        condCorrCoeffs[1] = description.getSampleFull();
        condCorrCoeffs[2] = description.getK15Value();
        description.setConductivityCorrectionCoefficients(condCorrCoeffs);
        
        ICalibration[] calibcoeffs = description.getCalibrationCoefficients();
        GenericCalibration condSample = (GenericCalibration)calibcoeffs[0];
        GenericCalibration condStandard = (GenericCalibration)calibcoeffs[2];
        double[] samplecoeffs = new double[4];
        
        // Inverse of the hardware decoding: that code reads sample empty as the negated first
        // coefficient divided by alpha. Here the first coefficient is the negated sample empty
        // times alpha, e.g. sample empty 0.5 and alpha 2.0 give -1.0.
        samplecoeffs[0] = -(description.getSampleEmpty()) * (description.getAlpha() );
        samplecoeffs[1] = description.getAlpha();
        samplecoeffs[2] = condSample.getCoef(2);
        // the temperature zero drift constant is kept in the fourth sample coefficient
        samplecoeffs[3] = description.getTempZeroDriftConstant();
        
        double[] standardcoeffs = new double[4];
        standardcoeffs[0] = -description.getStandardEmpty();
        standardcoeffs[1] = condStandard.getCoef(1);
        standardcoeffs[2] = description.getReferenceTemperature();
        // the temperature slope drift constant is kept in the fourth standard coefficient
        standardcoeffs[3] = description.getTempSlopeDriftConstant();
        // Each existing calibration is rebuilt as a GenericCalibration from its first four
        // coefficients, so entries other than 0 and 2, such as the temperature calibration, keep
        // their values.
        GenericCalibration[] gcCurrent = new GenericCalibration[calibcoeffs.length];
        for (int k = 0; k < gcCurrent.length; k++) {
            double[] coeff = {
                    calibcoeffs[k].getCoef(0),
                    calibcoeffs[k].getCoef(1),
                    calibcoeffs[k].getCoef(2),
                    calibcoeffs[k].getCoef(3)
            };
            gcCurrent[k] = new GenericCalibration(coeff);
        }
        // Only the conductivity sample and standard calibrations at indices 0 and 2 take the newly
        // computed coefficients.
        gcCurrent[0] = new GenericCalibration(samplecoeffs);
        gcCurrent[2] = new GenericCalibration(standardcoeffs);
        description.setCalibrationCoefficients(gcCurrent);
    }
    
}
