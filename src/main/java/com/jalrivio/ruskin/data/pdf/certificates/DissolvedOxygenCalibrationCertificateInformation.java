package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.CalibrationCondition;
import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationData;

import java.util.ArrayList;
import java.util.List;

public class DissolvedOxygenCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {

    /**
     * Starts as an empty list, so the getter returns a non-null value unless the setter is given
     * null.
     */
    private List<CalibrationCondition> condition = new ArrayList<CalibrationCondition>();
    private String sensor;
    private String sensorSerial;
    private int channelIndex;
    private String channelRanging;
    private double[] correctionCoefficients;
    private DissolvedOxygenCalibrationData data;

    /**
     * Returns a list of calibration conditions.
     * 
     * @return List of calibration conditions.
     */
    public List<CalibrationCondition> getCalibrationConditions() {
        // The returned list is the stored list itself, so changes made by the caller alter this
        // object.
        return condition;
    }

    /**
     * Returns the index of the source channel.
     * 
     * @return index of source channel.
     */
    public int getChannelIndex() {
        return channelIndex;
    }

    /**
     * Returns the ranging of the source channel.
     * 
     * @return ranging of source channel.
     */
    public String getChannelRanging() {
        return channelRanging;
    }

    /**
     * Returns a copy of the correction coefficients array.
     * 
     * @return correction coefficients (null if data has not been set or if {@link #setCorrectionCoefficients(double[])} was called with null).
     */
    public double[] getCorrectionCoefficients() {
        // A clone is returned so that callers cannot change the stored coefficients.
        return correctionCoefficients == null ? null : correctionCoefficients.clone();
    }

    /**
     * Returns the measured calibration data.
     * 
     * @return Measured calibration data.
     */
    public DissolvedOxygenCalibrationData getData() {
        return data;
    }

    /**
     * @return The sensor description, or null if not set.
     */
    public String getSensor() {
        return sensor;
    }

    /**
     * @return the sensorSerial number, or null
     */
    public String getSensorSerial() {
        return sensorSerial;
    }

    /**
     * Sets the calibration conditions.
     * 
     * @param conditions Calibration conditions.
     */
    public void setCalibrationConditions(ArrayList<CalibrationCondition> conditions) {
        // The list passed in is stored without copying, unlike the correction coefficients. Later
        // changes by the caller show through, and null is accepted.
        this.condition = conditions;
    }

    /**
     * Sets the channel index. This is the index of the channel associated with this calibration.
     * 
     * @param channelIndex Channel index.
     */
    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    /**
     * Sets the channel ranging.
     * 
     * @param channelRanging The source channel ranging.
     */
    public void setChannelRanging(String channelRanging) {
        this.channelRanging = channelRanging;
    }

    /**
     * Sets the measured correction coefficients for this calibration.
     * 
     * @param correctionCoefficients measured correction coefficients.
     */
    public void setCorrectionCoefficients(double[] correctionCoefficients) {
        // A copy is stored so that later changes to the caller's array do not affect this object.
        // Null clears the coefficients.
        this.correctionCoefficients = correctionCoefficients == null ? null : correctionCoefficients.clone();
    }

    /**
     * Sets the calibration data points.
     * 
     * @param data Calibration data points.
     */
    public void setData(DissolvedOxygenCalibrationData data) {
        this.data = data;
    }

    /**
     * Sets the sensor description.
     * 
     * @param sensor The sensor description.
     */
    public void setSensor(String sensor) {
        this.sensor = sensor;
    }

    /**
     * Sets the sensorSerial number
     * 
     * @param sensorSerial the serial number of the sensor
     */
    public void setSensorSerial(String sensorSerial) {
        this.sensorSerial = sensorSerial;
    }

}
