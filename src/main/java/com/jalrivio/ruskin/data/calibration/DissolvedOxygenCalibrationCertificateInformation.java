package com.jalrivio.ruskin.data.calibration;

import java.util.ArrayList;

/**
 * This type represents the calibration data found in a calibration certificate for a Dissolved Oxygen sensor.
 */
public class DissolvedOxygenCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {
    
    /**
     * This starts as an empty list, so getCalibrationConditions returns non-null unless
     * setCalibrationConditions is given null.
     */
    private ArrayList<CalibrationCondition> condition;
    private String sensor;
    private String sensorSerial;
    /**
     * This defaults to 0, which looks the same as a real first channel.
     */
    private int channelIndex;
    private String channelRanging;
    /**
     * This is copied both in and out, like the superclass coefficients; it is a separate array
     * from the one returned by getCoefficients.
     */
    private double[] correctionCoefficients;
    /**
     * This is kept by reference and is null until set.
     */
    private DissolvedOxygenCalibrationData data;
    
    /**
     * Constructs an empty {@link DissolvedOxygenCalibrationCertificateInformation}.
     */
    public DissolvedOxygenCalibrationCertificateInformation() {
        // The list is created eagerly so that callers can add conditions without checking for null
        // first.
        this.condition = new ArrayList<CalibrationCondition>();
    }
    
    /**
     * Returns the list of {@link CalibrationCondition}s associated with this {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @return list of {@link CalibrationCondition}s associated with this {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public ArrayList<CalibrationCondition> getCalibrationConditions() { return this.condition; }
    
    /**
     * Returns the channel index associated with this {@link DissolvedOxygenCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel index of this {@link DissolvedOxygenCalibrationCertificateInformation}'s {@link IProperty}
     */
    public int getChannelIndex() { return this.channelIndex; }
    
    /**
     * Returns the channel ranging associated with this {@link DissolvedOxygenCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @return the channel ranging of this {@link DissolvedOxygenCalibrationCertificateInformation}'s {@link IProperty}
     */
    public String getChannelRanging() { return this.channelRanging; }

    /**
     * Returns the correction coefficients associated with this {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @return the correction coefficients associated with this {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public double[] getCorrectionCoefficients() {
        // Each call returns a fresh copy or null, so callers never share the stored array.
        return this.correctionCoefficients == null
        		? null
				: this.correctionCoefficients.clone();
    }
    
    /**
     * Returns the {@link DissolvedOxygenCalibrationData} associated with this {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @return {@link DissolvedOxygenCalibrationData} associated with this {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public DissolvedOxygenCalibrationData getData() { return this.data; }
    
    /**
     * Returns the sensor associated with this {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @return name of the sensor corresponding to this {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public String getSensor() { return this.sensor; }
    
    /**
     * Returns the sensor serial number associated with this {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @return name of the sensor serial number corresponding to this {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public String getSensorSerial() { return this.sensorSerial; }
    
    /**
     * Sets the {@link CalibrationCondition}s to be associated with this {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @param conditions the list of {@link CalibrationCondition}s to be associated with this {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public void setCalibrationConditions(final ArrayList<CalibrationCondition> conditions) { this.condition = conditions; }
    
    /**
     * Sets the channel index to be associated with this {@link DissolvedOxygenCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelIndex the channel index to be associated with this {@link DissolvedOxygenCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelIndex(final int channelIndex) { this.channelIndex = channelIndex; }
    
    /**
     * Sets the channel ranging to be associated with this {@link DissolvedOxygenCalibrationCertificateInformation}'s
     * {@link IProperty}.
     * 
     * @param channelRanging the channel ranging to be associated with this {@link DissolvedOxygenCalibrationCertificateInformation}'s
     * {@link IProperty}
     */
    public void setChannelRanging(final String channelRanging) { this.channelRanging = channelRanging; }
    
    /**
     * Sets the correction coefficients for this {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @param correctionCoefficients the correction coefficients associated to this
     * {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public void setCorrectionCoefficients(final double[] correctionCoefficients) { 
        // A null argument clears the coefficients; any other array is copied defensively.
        this.correctionCoefficients = correctionCoefficients == null
        		? null
				: correctionCoefficients.clone();
    }
    
    /**
     * Sets the {@link DissolvedOxygenCalibrationData} to be associated with this
     * {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @param data the {@link DissolvedOxygenCalibrationData} to be associated with this
     * {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public void setData(final DissolvedOxygenCalibrationData data) { this.data = data; }
    
    /**
     * Sets the sensor name associated with this {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @param sensor the sensor name to be associated with this {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public void setSensor(final String sensor) { this.sensor = sensor; }
    
    /**
     * Sets the sensor serial number associated with this {@link DissolvedOxygenCalibrationCertificateInformation}.
     * 
     * @param sensorSerial the serial number of the sensor name to be associated with this
     * {@link DissolvedOxygenCalibrationCertificateInformation}
     */
    public void setSensorSerial(final String sensorSerial) { this.sensorSerial = sensorSerial; }
}
