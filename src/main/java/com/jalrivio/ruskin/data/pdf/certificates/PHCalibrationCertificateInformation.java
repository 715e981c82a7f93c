/*
 * Carries the pH-specific values a pH certificate needs on top of the general calibration details:
 * the calibrated channel and its range text, the calibration temperature, the sensor name and
 * serial, the tabulated calibration data and the correction coefficients. Values are stored
 * through setters and read back by the certificate builder, with no validation in this class.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.PHCalibrationData;

public class PHCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {

    private int    channelIndex;
    private String channelRanging;
    /**
     * The pH certificate prints this with one decimal and a °C suffix.
     */
    private double temperature;
    private String sensor;
    private String sensorSerial;

    /**
     * Held by reference, unlike the coefficient array, so changes made through the returned object
     * are visible here.
     */
    private PHCalibrationData data;

    private double[] correctionCoefficients;

    public int getChannelIndex() {
        return channelIndex;
    }

    public String getChannelRanging() {
        return channelRanging;
    }

    public double[] getCorrectionCoefficients() {
        // Returns a copy so callers cannot alter the stored array; null stays null.
        return correctionCoefficients == null ? null : correctionCoefficients.clone();
    }

    public PHCalibrationData getData() {
        return data;
    }

    public String getSensor() {
        return sensor;
    }

    public String getSensorSerial() {
        return sensorSerial;
    }

    public double getTemperature() {
        return temperature;
    }

    /**
     * The index of the calibrated channel.
     *
     * @param channelIndex
     */
    public void setChannelIndex( int channelIndex ) {
        this.channelIndex = channelIndex;
    }

    /**
     * The range is usually a human-readable string, often a number such as "1000 dbar", but it can also be something like "10V" or "Gain Two".
     *
     * @param channelRanging
     */
    public void setChannelRanging( String channelRanging ) {
        this.channelRanging = channelRanging;
    }

    public void setCorrectionCoefficients( double[] correctionCoefficients ) {
        // Stores a copy, so later changes to the caller's array do not reach this object; null is
        // kept as null.
        this.correctionCoefficients = correctionCoefficients == null ? null : correctionCoefficients.clone();
    }

    public void setData( PHCalibrationData data ) {
        this.data = data;
    }

    public void setSensor( String sensor ) {
        this.sensor = sensor;
    }

    public void setSensorSerial( String sensorSerial ) {
        this.sensorSerial = sensorSerial;
    }

    public void setTemperature( double temperature ) {
        this.temperature = temperature;
    }
}
