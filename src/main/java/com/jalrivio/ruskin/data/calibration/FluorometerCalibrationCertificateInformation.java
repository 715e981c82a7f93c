package com.jalrivio.ruskin.data.calibration;

/**
 * This type represents the calibration data found in a calibration certificate for a Fluorometer sensor.
 */
public class FluorometerCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {
    
    /**
     * This defaults to 0.0, which cannot be told apart from a temperature of zero.
     */
    private double temperature;
    private String sensor;
    private String sensorSerial;
    /**
     * This defaults to 0 until it is set.
     */
    private int channelIndex;
    /**
     * The ranging is free text; nothing here checks its format.
     */
    private String channelRanging;
    /**
     * Unlike the coefficient arrays in the superclass, this object is kept by reference without a
     * copy.
     */
    private FluorometerCalibrationData data;
    
    
    /**
     * Returns the channel index associated with this {@link FluorometerCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel index of this {@link FluorometerCalibrationCertificateInformation}'s {@link IProperty}
     */
    public int getChannelIndex() { return this.channelIndex; }
    
    /**
     * Returns the channel ranging associated with this {@link FluorometerCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel ranging of this {@link FluorometerCalibrationCertificateInformation}'s {@link IProperty}
     */
    public String getChannelRanging() { return this.channelRanging; }
    
    /**
     * Returns the {@link FluorometerCalibrationData} associated with this {@link FluorometerCalibrationCertificateInformation}.
     * 
     * @return {@link FluorometerCalibrationData} associated with this {@link FluorometerCalibrationCertificateInformation}
     */
    public FluorometerCalibrationData getData() { return this.data; }
    
    /**
     * Returns the sensor associated with this {@link FluorometerCalibrationCertificateInformation}.
     * 
     * @return name of the sensor corresponding to this {@link FluorometerCalibrationCertificateInformation}
     */
    public String getSensor() { return this.sensor; }
    
    /**
     * Returns the sensor serial associated with this {@link FluorometerCalibrationCertificateInformation}.
     * 
     * @return name of the sensor serial corresponding to this {@link FluorometerCalibrationCertificateInformation}
     */
    public String getSensorSerial() { return this.sensorSerial; }
    
    /**
     * Returns the temperature associated with this {@link FluorometerCalibrationCertificateInformation}.
     * 
     * @return temperature of dilution corresponding to this {@link FluorometerCalibrationCertificateInformation}
     */
    public double getTemperature() { return this.temperature; }
    
    /**
     * Sets the channel index to be associated with this {@link FluorometerCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelIndex the channel index to be associated with this {@link FluorometerCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelIndex(final int channelIndex) { this.channelIndex = channelIndex; }
    
    /**
     * Sets the channel ranging to be associated with this {@link FluorometerCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelRanging the channel ranging to be associated with this {@link FluorometerCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelRanging(final String channelRanging) { this.channelRanging = channelRanging; }
    
    /**
     * Sets the {@link FluorometerCalibrationData} to be associated with this
     * {@link FluorometerCalibrationCertificateInformation}.
     * 
     * @param data the {@link FluorometerCalibrationData} to be associated with this
     * {@link FluorometerCalibrationCertificateInformation}
     */
    public void setData(final FluorometerCalibrationData data) { this.data = data; }
    
    /**
     * Sets the sensor name associated with this {@link FluorometerCalibrationCertificateInformation}.
     * 
     * @param sensor the sensor name to be associated with this {@link FluorometerCalibrationCertificateInformation}
     */
    public void setSensor(final String sensor) { this.sensor = sensor; }
    
    /**
     * Sets the sensor serial associated with this {@link FluorometerCalibrationCertificateInformation}.
     * 
     * @param sensorSerial the serial sensor name to be associated with this {@link FluorometerCalibrationCertificateInformation}
     */
    public void setSensorSerial(final String sensorSerial) { this.sensorSerial = sensorSerial; }
    
    /**
     * Sets the temperature of dilution to be associated with this {@link FluorometerCalibrationCertificateInformation}.
     * 
     * @param temperature a temperature to be associated with this {@link FluorometerCalibrationCertificateInformation}
     */
    public void setTemperature(final double temperature) { this.temperature = temperature; }
}
