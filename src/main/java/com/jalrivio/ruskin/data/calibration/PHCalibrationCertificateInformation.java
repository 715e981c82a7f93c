package com.jalrivio.ruskin.data.calibration;

/**
 * This type represents the calibration data found in a calibration certificate for a pH sensor.
 */
public class PHCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {
    
    /**
     * This defaults to 0.0 until set.
     */
    private double temperature;
    private String sensor;
    private String sensorSerial;
    /**
     * This is kept apart from the inherited coefficients and is copied on every get and set.
     */
    private double[] correctionCoefficients;
    /**
     * This defaults to 0 until set.
     */
    private int channelIndex;
    private String channelRanging;
    /**
     * This is held by reference and is null until set.
     */
    private PHCalibrationData data;
    
    /**
     * Returns the channel index associated with this {@link PHCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel index of this {@link PHCalibrationCertificateInformation}'s {@link IProperty}
     */
    public int getChannelIndex() { return this.channelIndex; }
    
    /**
     * Returns the channel ranging associated with this {@link PHCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel ranging of this {@link PHCalibrationCertificateInformation}'s {@link IProperty}
     */
    public String getChannelRanging() { return this.channelRanging; }
    
    /**
     * Returns the correction coefficients associated with this {@link PHCalibrationCertificateInformation}.
     * 
     * @return the correction coefficients associated with this {@link PHCalibrationCertificateInformation}
     */
    public double[] getCorrectionCoefficients() {
        // Each call returns a new copy, or null when no coefficients have been set.
        return this.correctionCoefficients == null
        		? null
				: this.correctionCoefficients.clone();
    }
    
    /**
     * Returns the {@link PHCalibrationData} associated with this {@link PHCalibrationCertificateInformation}.
     * 
     * @return {@link PHCalibrationData} associated with this {@link PHCalibrationCertificateInformation}
     */
    public PHCalibrationData getData() { return this.data; }
    
    /**
     * Returns the sensor associated with this {@link PHCalibrationCertificateInformation}.
     * 
     * @return name of the sensor corresponding to this {@link PHCalibrationCertificateInformation}
     */
    public String getSensor() { return this.sensor; }
    
    /**
     * Returns the sensor serial associated with this {@link PHCalibrationCertificateInformation}.
     * 
     * @return name of the sensor serial corresponding to this {@link PHCalibrationCertificateInformation}
     */
    public String getSensorSerial() { return this.sensorSerial; }
    
    /**
     * Returns the temperature associated with this {@link PHCalibrationCertificateInformation}.
     * 
     * @return temperature of dilution corresponding to this {@link PHCalibrationCertificateInformation}
     */
    public double getTemperature() { return this.temperature; }
    
    /**
     * Sets the channel index to be associated with this {@link PHCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelIndex the channel index to be associated with this {@link PHCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelIndex(final int channelIndex) { this.channelIndex = channelIndex; }
    
    /**
     * Sets the channel ranging to be associated with this {@link PHCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelRanging the channel ranging to be associated with this {@link PHCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelRanging(final String channelRanging) { this.channelRanging = channelRanging; }
    
    /**
     * Sets the correction coefficients for this {@link PHCalibrationCertificateInformation}.
     * 
     * @param correctionCoefficients the correction coefficients associated to this {@link PHCalibrationCertificateInformation}
     */
    public void setCorrectionCoefficients(final double[] correctionCoefficients) { 
        // A null argument clears the coefficients; a non-null array is copied so the caller keeps
        // no handle on the stored one.
        this.correctionCoefficients = correctionCoefficients == null
        		? null
				: correctionCoefficients.clone();
    }
    
    /**
     * Sets the {@link PHCalibrationData} to be associated with this {@link PHCalibrationCertificateInformation}.
     * 
     * @param data the {@link PHCalibrationData} to be associated with this {@link PHCalibrationCertificateInformation}
     */
    public void setData(final PHCalibrationData data) { this.data = data; }
    
    /**
     * Sets the sensor name associated with this {@link PHCalibrationCertificateInformation}.
     * 
     * @param sensor the sensor name to be associated with this {@link PHCalibrationCertificateInformation}
     */
    public void setSensor(final String sensor) { this.sensor = sensor; }
    
    /**
     * Sets the sensor serial associated with this {@link PHCalibrationCertificateInformation}.
     * 
     * @param sensorSerial the serial sensor name to be associated with this {@link PHCalibrationCertificateInformation}
     */
    public void setSensorSerial(final String sensorSerial) { this.sensorSerial = sensorSerial; }
    
    /**
     * Sets the temperature of dilution to be associated with this {@link PHCalibrationCertificateInformation}.
     * 
     * @param temperature a temperature to be associated with this {@link PHCalibrationCertificateInformation}
     */
    public void setTemperature(final double temperature) { this.temperature = temperature; }
}
