package com.jalrivio.ruskin.data.calibration;

/**
 * This type represents the calibration data found in a calibration certificate for a Spherical PAR sensor.
 */
public class PARBiosphericalCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {
    
    /**
     * This defaults to 0.0 until it is set.
     */
    private double temperature;
    private String sensor;
    private String sensorSerial;
    /**
     * This defaults to 0, so an unset index looks the same as index 0.
     */
    private int channelIndex;
    /**
     * This class has a standard field in place of the channel ranging found in the other sensor
     * certificates.
     */
    private String standard;
    /**
     * This is held by reference and is null until set.
     */
    private PARBiosphericalCalibrationData data;
    
    /**
     * Returns the channel index associated with this {@link PARBiosphericalCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel index of this {@link PARBiosphericalCalibrationCertificateInformation}'s {@link IProperty}
     */
    public int getChannelIndex() { return this.channelIndex; }
    
    /**
     * Returns the {@link PARBiosphericalCalibrationData} associated with this
     * {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @return {@link PARBiosphericalCalibrationData} associated with this
     * {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public PARBiosphericalCalibrationData getData() { return this.data; }
    
    /**
     * Returns the sensor associated with this {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @return name of the sensor corresponding to this {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public String getSensor() { return this.sensor; }
    
    /**
     * Returns the sensor serial associated with this {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @return name of the sensor serial corresponding to this {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public String getSensorSerial() { return this.sensorSerial; }
    
    /**
     * Returns the standard associated with this {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @return the specific quanta standard of this
     * {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public String getStandard() { return this.standard; }
    
    /**
     * Returns the temperature associated with this {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @return temperature of dilution corresponding to this {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public double getTemperature() { return this.temperature; }
    
    /**
     * Sets the channel index to be associated with this {@link PARBiosphericalCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelIndex the channel index to be associated with this {@link PARBiosphericalCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelIndex(final int channelIndex) { this.channelIndex = channelIndex; }
    
    /**
     * Sets the {@link PARBiosphericalCalibrationData} to be associated with this
     * {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @param data the {@link PARBiosphericalCalibrationData} to be associated with this
     * {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public void setData(final PARBiosphericalCalibrationData data) { this.data = data; }
    
    /**
     * Sets the sensor name associated with this {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @param sensor the sensor name to be associated with this {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public void setSensor(final String sensor) { this.sensor = sensor; }
    
    /**
     * Sets the sensor serial associated with this {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @param sensorSerial the serial sensor name to be associated with this {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public void setSensorSerial(final String sensorSerial) { this.sensorSerial = sensorSerial; }
    
    /**
     * Sets the standard associated with this {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @param standard the standard of the sensor to be associated with this {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public void setStandard(final String standard) { this.standard = standard; }
    
    /**
     * Sets the temperature of dilution to be associated with this {@link PARBiosphericalCalibrationCertificateInformation}.
     * 
     * @param temperature a temperature to be associated with this {@link PARBiosphericalCalibrationCertificateInformation}
     */
    public void setTemperature(final double temperature) { this.temperature = temperature; }
}
