package com.jalrivio.ruskin.data.calibration;

/**
 * This type represents the calibration data found in a calibration certificate for a PAR sensor.
 */
public class PARLicorCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {
    
    /**
     * This defaults to 0.0 until set; zero and "not set" look the same.
     */
    private double temperature;
    private String sensor;
    private String sensorSerial;
    /**
     * This defaults to 0, the same value as the first channel.
     */
    private int channelIndex;
    /**
     * The ranging is stored as free text, with no checks.
     */
    private String channelRanging;
    /**
     * This is held by reference and is null until set.
     */
    private PARLicorCalibrationData data;
    
    /**
     * Returns the channel index associated with this {@link PARLicorCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel index of this {@link PARLicorCalibrationCertificateInformation}'s {@link IProperty}
     */
    public int getChannelIndex() { return this.channelIndex; }
    
    /**
     * Returns the channel ranging associated with this {@link PARLicorCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel ranging of this {@link PARLicorCalibrationCertificateInformation}'s {@link IProperty}
     */
    public String getChannelRanging() { return this.channelRanging; }
    
    /**
     * Returns the {@link PARLicorCalibrationData} associated with this {@link PARLicorCalibrationCertificateInformation}.
     * 
     * @return {@link PARLicorCalibrationData} associated with this {@link PARLicorCalibrationCertificateInformation}
     */
    public PARLicorCalibrationData getData() { return this.data; }
    
    /**
     * Returns the sensor associated with this {@link PARLicorCalibrationCertificateInformation}.
     * 
     * @return name of the sensor corresponding to this {@link PARLicorCalibrationCertificateInformation}
     */
    public String getSensor() { return this.sensor; }
    
    /**
     * Returns the sensor serial associated with this {@link PARLicorCalibrationCertificateInformation}.
     * 
     * @return name of the sensor serial corresponding to this {@link PARLicorCalibrationCertificateInformation}
     */
    public String getSensorSerial() { return this.sensorSerial; }
    
    /**
     * Returns the temperature associated with this {@link PARLicorCalibrationCertificateInformation}.
     * 
     * @return temperature of dilution corresponding to this {@link PARLicorCalibrationCertificateInformation}
     */
    public double getTemperature() { return this.temperature; }
    
    /**
     * Sets the channel index to be associated with this {@link PARLicorCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelIndex the channel index to be associated with this {@link PARLicorCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelIndex(final int channelIndex) { this.channelIndex = channelIndex; }
    
    /**
     * Sets the channel ranging to be associated with this {@link PARLicorCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelRanging the channel ranging to be associated with this {@link PARLicorCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelRanging(final String channelRanging) { this.channelRanging = channelRanging; }
    
    /**
     * Sets the {@link PARLicorCalibrationData} to be associated with this {@link PARLicorCalibrationCertificateInformation}.
     * 
     * @param data the {@link PARLicorCalibrationData} to be associated with this {@link PARLicorCalibrationCertificateInformation}
     */
    public void setData(final PARLicorCalibrationData data) { this.data = data; }
    
    /**
     * Sets the sensor name associated with this {@link PARLicorCalibrationCertificateInformation}.
     * 
     * @param sensor the sensor name to be associated with this {@link PARLicorCalibrationCertificateInformation}
     */
    public void setSensor(final String sensor) { this.sensor = sensor; }
    
    /**
     * Sets the sensor serial associated with this {@link PARLicorCalibrationCertificateInformation}.
     * 
     * @param sensorSerial the serial sensor name to be associated with this {@link PARLicorCalibrationCertificateInformation}
     */
    public void setSensorSerial(final String sensorSerial) { this.sensorSerial = sensorSerial; }
    
    /**
     * Sets the temperature of dilution to be associated with this {@link PARLicorCalibrationCertificateInformation}.
     * 
     * @param temperature a temperature to be associated with this {@link PARLicorCalibrationCertificateInformation}
     */
    public void setTemperature(final double temperature) { this.temperature = temperature; }
}
