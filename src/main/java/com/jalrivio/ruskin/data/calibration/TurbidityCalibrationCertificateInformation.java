package com.jalrivio.ruskin.data.calibration;

/**
 * This type represents the calibration data found in a calibration certificate for a Turbidity sensor.
 */
public class TurbidityCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {
    
    /**
     * This defaults to 0.0 until set.
     */
    private double temperature;
    private String sensor;
    private String sensorSerial;
    /**
     * This defaults to 0 until set.
     */
    private int channelIndex;
    private String channelRanging;
    private TurbidityCalibrationData data;
    /**
     * This is the only field given a non-null default at construction, and setUnits can still
     * replace it with null.
     */
    private String units;
    
    /**
     * Constructs an empty {@link TurbidityCalibrationCertificateInformation} and sets the units NTU.
     */
    public TurbidityCalibrationCertificateInformation() { this.units = "NTU"; }
    
    /**
     * Returns the channel index associated with this {@link TurbidityCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel index of this {@link TurbidityCalibrationCertificateInformation}'s {@link IProperty}
     */
    public int getChannelIndex() { return this.channelIndex; }
    
    /**
     * Returns the channel ranging associated with this {@link TurbidityCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel ranging of this {@link TurbidityCalibrationCertificateInformation}'s {@link IProperty}
     */
    public String getChannelRanging() { return this.channelRanging; }

    /**
     * Returns the {@link TurbidityCalibrationData} associated with this {@link TurbidityCalibrationCertificateInformation}.
     * 
     * @return {@link TurbidityCalibrationData} associated with this {@link TurbidityCalibrationCertificateInformation}
     */
    public TurbidityCalibrationData getData() { return this.data; }
    
    /**
     * Returns the sensor associated with this {@link TurbidityCalibrationCertificateInformation}.
     * 
     * @return name of the sensor corresponding to this {@link TurbidityCalibrationCertificateInformation}
     */
    public String getSensor() { return this.sensor; }
    
    /**
     * Returns the sensor serial associated with this {@link TurbidityCalibrationCertificateInformation}.
     * 
     * @return name of the sensor serial corresponding to this {@link TurbidityCalibrationCertificateInformation}
     */
    public String getSensorSerial() { return this.sensorSerial; }
    
    /**
     * Returns the temperature associated with this {@link TurbidityCalibrationCertificateInformation}.
     * 
     * @return temperature of dilution corresponding to this {@link TurbidityCalibrationCertificateInformation}
     */
    public double getTemperature() { return this.temperature; }
    
    /**
     * Returns the measurement units associated with this {@link TurbidityCalibrationCertificateInformation}.
     * 
     * @return measurements units of this {@link TurbidityCalibrationCertificateInformation}
     */
    public String getUnits() { return this.units; }
    
    /**
     * Sets the channel index to be associated with this {@link TurbidityCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelIndex the channel index to be associated with this {@link TurbidityCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelIndex(final int channelIndex) { this.channelIndex = channelIndex; }
    
    /**
     * Sets the channel ranging to be associated with this {@link TurbidityCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelRanging the channel ranging to be associated with this {@link TurbidityCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelRanging(final String channelRanging) { this.channelRanging = channelRanging; }

    /**
     * Sets the {@link TurbidityCalibrationData} to be associated with this
     * {@link TurbidityCalibrationCertificateInformation}.
     * 
     * @param data the {@link TurbidityCalibrationData} to be associated with this
     * {@link TurbidityCalibrationCertificateInformation}
     */
    public void setData(final TurbidityCalibrationData data) { this.data = data; }
    
    /**
     * Sets the sensor name associated with this {@link TurbidityCalibrationCertificateInformation}.
     * 
     * @param sensor the sensor name to be associated with this {@link TurbidityCalibrationCertificateInformation}
     */
    public void setSensor(final String sensor) { this.sensor = sensor; }
    
    /**
     * Sets the sensor serial associated with this {@link TurbidityCalibrationCertificateInformation}.
     * 
     * @param sensorSerial the serial sensor name to be associated with this {@link TurbidityCalibrationCertificateInformation}
     */
    public void setSensorSerial(final String sensorSerial) { this.sensorSerial = sensorSerial; }
    
    /**
     * Sets the temperature to be associated with this {@link TurbidityCalibrationCertificateInformation}.
     * 
     * @param temperature a temperature to be associated with this {@link TurbidityCalibrationCertificateInformation}
     */
    public void setTemperature(final double temperature) { this.temperature = temperature; }
    
    /**
     * Sets the units to be associated to the {@link TurbidityCalibrationCertificateInformation}.
     * The default unit for Turbidity measurement is NTU.
     * 
     * @param units the units to be associated with this {@link TurbidityCalibrationCertificateInformation}
     */
    public void setUnits(final String units) { this.units = units; }
    
}
