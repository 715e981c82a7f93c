/*
 * Describes one channel's calibration: its core coefficients, its correction coefficients, the
 * indices of the other channels a correction depends on, an equation name, calibration and
 * measurement times, and K-factor selection. The static convertCalibration pair builds a
 * calibration from an SFCalibration record. It takes the instrument channel's existing
 * calibration, copies it, and writes the record's date and coefficients onto the copy. Most
 * default getters look up the equation string through Equation.get on every call and return one of
 * its per-input orders or settings. So they all change together when setEquation changes the
 * string.
 */
package com.jalrivio.ruskin.data.logger2.calibration;

import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface IL2Calibration {

    static IL2Calibration convertCalibration(ICalibrationModel instrument, SFCalibration sfCalibration) {
        int channelIndex = sfCalibration.getChannelIndex();
        // Channel indices are one-based: an SFCalibration for channel 1 reads getChannels()[0],
        // and an index of 0 or past the channel count throws ArrayIndexOutOfBoundsException.
        return IL2Calibration.convertCalibration(instrument.getChannels()[channelIndex - 1].getCalibration(), sfCalibration);
    }

    static IL2Calibration convertCalibration(IL2Calibration current, SFCalibration sfCalibration) {
        // The record's values are written onto what copy() returns, not onto current itself.
        IL2Calibration calibration = current.copy();
        calibration.setCalibrationTime(sfCalibration.getCalibrationDate());
        calibration.setCoreCoefficients(sfCalibration.getCoreCoefficients());
        // Correction data is taken only when the copy reports that it needs a correction;
        // otherwise its existing correction coefficients and channel indices are kept and the
        // record's are ignored.
        if(calibration.isCorrectionRequired()) {
            calibration.setCorrectionCoefficients(sfCalibration.getCorrectionCoefficients());
            // Correction coefficients are set even when the record's are null, but a null list of
            // correction channels leaves the copy's indices as they were.
            if (sfCalibration.getCorrectionChannels() != null) {
                calibration.setCorrectionChannelIndices(sfCalibration.getCorrectionChannels());
            }
        }
        return calibration;
    }

    void setKFactors(List<KFactor> kFactors);

    IL2Calibration copy();

    String formatToHexFile(int channelIndex);

    default int getAltitudeEchoOrder() {
        return Equation.get(getEquation()).getAltitudeEchoOrder();
    }

    default int getAtmosphericPressureOrder() {
        return Equation.get(getEquation()).getAtmosphericPressureOrder();
    }

    /**
     * Each call returns a new empty list, so adding to it stores nothing; getKFactors behaves the
     * same way.
     */
    default List<KFactor> getAvailableKFactors() {
        return new ArrayList<>();
    }

    default int getAverageSoundSpeedOrder() {
        return Equation.get(getEquation()).getAverageSoundSpeedOrder();
    }

    default int getBarometerOrder() {
        return Equation.get(getEquation()).getBarometerOrder();
    }

    /**
     * The interval is the equation's expiration setting.
     */
    default int getCalibrationInterval() {
        return Equation.get(getEquation()).getExpiration();
    }

    long getCalibrationTime();

    int getChannelIndex();

    default double[] getCoefficientsByType(String coefficientPrefix) {
        // An unknown prefix yields an empty array. Optional.map turns a null result into an empty
        // Optional, so a null core or correction array also comes back as an empty array, while
        // null dependent-channel indices throw inside Arrays.stream. The switch has no default, so
        // adding a coefficient group will not compile until it gets a case here.
        return CoefficientNaming.groupForPrefix(coefficientPrefix).map(coefficientGroup -> switch(coefficientGroup) {
            case CORRECTION -> getCorrectionCoefficients();
            // Channel indices are widened to doubles, so {2, 5} becomes {2.0, 5.0}.
            case DEPENDENT_CHANNEL -> Arrays.stream(getCorrectionChannelIndices()).asDoubleStream().toArray();
            case CORE -> getCoreCoefficients();
        }).orElse(new double[] {});
    }


    default int getConductivityOrder() {
        return Equation.get(getEquation()).getConductivityOrder();
    }

    double[] getCoreCoefficients();

    default int getCorrectedRbOrder() {
        return Equation.get(getEquation()).getCorrectedRbOrder();
    }

    int[] getCorrectionChannelIndices();

    double[] getCorrectionCoefficients();

    /**
     * Returns a new KFactor on every call.
     */
    default KFactor getDefaultKFactor() {
        return new KFactor();
    }

    default int getDissolvedOxygenOrder() {
        return Equation.get(getEquation()).getDissolvedOxygenOrder();
    }

    String getEquation();

    default int getFoilAmplitudeOrder() {
        return Equation.get(getEquation()).getFoilAmplitudeOrder();
    }

    default int getFoilPhaseOrder() {
        return Equation.get(getEquation()).getFoilPhaseOrder();
    }

    default int getOpticalSignalOrder(){
        return Equation.get(getEquation()).getOpticalSignalOrder();
    }

    default int getKellerSignalOrder(){
        return Equation.get(getEquation()).getKellerSignalOrder();
    }

    default int getKFactorIndex() {
        return Equation.get(getEquation()).getKFactorIndex();
    }

    default String getKFactorPrefix() {
        return Equation.get(getEquation()).getKFactorPrefix();
    }

    default List<KFactor> getKFactors() {
        return new ArrayList<>();
    }

    default int getMeasuredVoltageOrder() {
        return Equation.get(getEquation()).getMeasuredVoltageOrder();
    }

    long getMeasurementDate();

    default int getOffsetOrder() {
        return Equation.get(getEquation()).getOffsetOrder();
    }

    default int getpHOrder() {
        return Equation.get(getEquation()).getpHOrder();
    }

    default int getPressureFrequencyOrder() {
        return Equation.get(getEquation()).getPressureFrequencyOrder();
    }

    default int getPressureOrder() {
        return Equation.get(getEquation()).getPressureOrder();
    }

    default int getReferencePhaseOrder() {
        return Equation.get(getEquation()).getReferencePhaseOrder();
    }

    default int getReferenceVoltageOrder() {
        return Equation.get(getEquation()).getRefernceVoltageOrder();
    }

    default int getSalinityOrder() {
        return Equation.get(getEquation()).getSalinityOrder();
    }

    default int getSeaPressureOrder() {
        return Equation.get(getEquation()).getSeaPressureOrder();
    }

    KFactor getSelectedKFactor();

    default int getTemperatureFrequencyOrder() {
        return Equation.get(getEquation()).getTemperatureFrequencyOrder();
    }

    default int getTemperatureOrder() {
        return Equation.get(getEquation()).getTemperatureOrder();
    }

    IChannelType getType();
    boolean hasC();
    boolean hasCorrectionChannelIndex(int correctionChannelIndex);
    boolean hasN();
    boolean hasX();

    default boolean isBPRPressure() {
        String equation = getEquation();
        // The Equation-based defaults pass the string straight to Equation.get, but this one
        // answers false for a null equation without consulting EquationType.
        if (equation == null) {
            return false;
        }
        return EquationType.isBPRPressure(equation);
    }

    boolean isCalibrated();

    boolean isCompatible(IL2Calibration calibration);
    boolean isCorrectionChannelsRequired();
    boolean isCorrectionRequired();
    boolean isDefault();
    boolean isDependentOnChannel(int channelIndex);
    boolean isExpired();
    boolean isNotConfigured();

    void setCalibrationTime(long value);
    void setCoreCoefficients(double[] values);
    void setCorrectionChannelIndices(int[] values);
    void setCorrectionCoefficients(double[] values);
    void setEquation(String equation);
    void setIsCalibrated(boolean isCalibrated);
    void setKFactor(KFactor kFactor);
    void setMeasurementDate(long epoch);
    void setType(IChannelType type);
    void setUnityKFactor();

    default boolean supportsKFactor() {
        // K-factor support comes from the same equation lookup that supplies getKFactorIndex and
        // getKFactorPrefix.
        return Equation.get(getEquation()).hasKFactor();
    }

    SFCalibration toSFCalibration();
    String toString();
    String toString(String prefix);
    String toText();
    void updateCoreCoefficient(int position, double value);
    void updateCorrectionChannelIndex(int position, int value);
    void updateCorrectionCoefficient(int position, double value);
}
