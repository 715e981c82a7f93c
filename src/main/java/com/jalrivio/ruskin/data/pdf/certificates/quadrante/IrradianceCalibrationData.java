package com.jalrivio.ruskin.data.pdf.certificates.quadrante;

import com.jalrivio.ruskin.calibration.radiometer.CalibrationPoint;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;

import java.util.List;

/**
 * Class for passing data to certificate classes. Data is set to the parts of the cert which once needs it.
 */
public class IrradianceCalibrationData {
    private int channelIndex;
    private long calibrationDate;
    private long measurementDate;
    private String instrumentName;
    private String serialId;
    private String calibrationEquationType;
    /**
     * Index 2 is printed as the immersion coefficient (C2), so this array needs at least three
     * entries.
     */
    private double[] coreCoefficients;
    private List<CalibrationPoint> coreCalibrationPoints;
    private double[] correctionCoefficients;
    private String filename;
    private double staticImmersionCoefficient;
    private List<CalibrationPoint> temperatureCalibrationPoints;
    private String calibrationId;
    private double nominalRange;
    /**
     * Wavelength, sensor and sensorSerial stay null unless set, and the certificate leaves out
     * their lines when they are null.
     */
    private String wavelength; // Optional
    private String sensor; // Optional
    private String sensorSerial; // Optional
    private double temperatureResidualThreshold;

    private ReferenceStandardEquipment referenceEquipment;

    /*
     * SETTERS
     */
    public void setCalibrationDate( final long calibrationDate ) {
        this.calibrationDate = calibrationDate;
    }

    /**
     * Sets the type of calibration equation performed for radiometers.
     *
     * @param calibrationEquationType
     *         Expected values are {@code corr_irr} or {@code corr_irr2}.
     */
    public void setCalibrationEquationType( final String calibrationEquationType ) {
        // Only "corr_irr" and "corr_irr2" are handled by the radiometer certificate; any other
        // value throws there, and null throws NullPointerException in its switch.
        this.calibrationEquationType = calibrationEquationType;
    }

    public void setCalibrationId( String calibrationId ) {
        this.calibrationId = calibrationId;
    }

    /**
     * @param channelIndex
     *         Channel index or ID used to identify the calibrated channel.
     */
    public void setChannelIndex( final int channelIndex ) {
        this.channelIndex = channelIndex;
    }

    /**
     * @param coreCalibrationPoints
     *         list of core calibration points.
     */
    public void setCoreCalibrationPoints( final List<CalibrationPoint> coreCalibrationPoints ) {
        // The list is kept by reference, so changes the caller makes afterwards show up in the
        // printed table.
        this.coreCalibrationPoints = coreCalibrationPoints;
    }

    /**
     * @param coefficients
     *         array containing three coefficients used for the core calibration.
     */
    public void setCoreCoefficients( final double[] coefficients ) {
        // The array is cloned, so later changes to the caller's array do not reach the
        // certificate. A null argument throws NullPointerException here.
        this.coreCoefficients = coefficients.clone();
    }

    /**
     * @param correctionCoefficients
     *         array containing three coefficients used for the temperature correction.
     */
    public void setCorrectionCoefficients( final double[] correctionCoefficients ) {
        // Cloned like the core coefficients, so the caller may reuse its array. Null is rejected
        // with NullPointerException.
        this.correctionCoefficients = correctionCoefficients.clone();
    }

    public void setFilename( final String filename ) {
        this.filename = filename;
    }

    public void setInstrumentName( final String name ) {
        this.instrumentName = name;
    }

    public void setInstrumentSerialId( final String serialId ) {
        this.serialId = serialId;
    }

    /**
     * The value is stored as given, in milliseconds since epoch, with no conversion.
     */
    public void setMeasurementDate( final long millisSinceEpoch ) {
        measurementDate = millisSinceEpoch;
    }

    public void setNominalRange( final double nominalRange ) {
        this.nominalRange = nominalRange;
    }

    public void setReferenceEquipment( ReferenceStandardEquipment refEquipment ) {
        this.referenceEquipment = refEquipment;
    }

    public void setSensor( final String sensor ) {
        this.sensor = sensor;
    }

    public void setSensorSerial( final String sensorSerial ) {
        this.sensorSerial = sensorSerial;
    }

    public void setStaticImmersionCoefficient( final double staticImmersionCoefficient ) {
        this.staticImmersionCoefficient = staticImmersionCoefficient;
    }

    /**
     * @param temperatureCalibrationPoints
     *         list of temperature calibration points.
     */
    public void setTemperatureCalibrationPoints( final List<CalibrationPoint> temperatureCalibrationPoints ) {
        // Kept by reference. The plot, the temperature table and the vertical plot range all read
        // this same list, so it must be set before the certificate is built.
        this.temperatureCalibrationPoints = temperatureCalibrationPoints;
    }

    /**
     * Sets the smallest vertical range used for the temperature residual plot.
     */
    public void setTemperatureResidualThreshold( final double temperatureResidualThreshold ) {
        // This is a floor, not a cap. The plot range becomes the larger of this value and the
        // largest absolute temperature residual.
        this.temperatureResidualThreshold = temperatureResidualThreshold;
    }

    public void setWavelength( final String wavelength ) {
        this.wavelength = wavelength;
    }

    /*
     * GETTERS
     */
    public long getCalibrationDate() {
        return calibrationDate;
    }

    /**
     * Returns the type of calibration equation performed for radiometers.
     * <p>
     * Expected values are {@code corr_irr} or {@code corr_irr2}.
     *
     * @return Type of calibration performed.
     */
    public String getCalibrationEquationType() {
        return calibrationEquationType;
    }

    public String getCalibrationId() {
        return calibrationId;
    }

    /**
     * @return Channel index or ID used to identify the calibrated channel.
     */
    public int getChannelIndex() {
        return channelIndex;
    }

    /**
     * @return list of core calibration points.
     */
    public List<CalibrationPoint> getCoreCalibrationPoints() {
        return coreCalibrationPoints;
    }

    /**
     * @return array containing three coefficients used for the core calibration.
     */
    public double[] getCoreCoefficients() {
        // This returns the stored clone itself, so any change made through the returned array
        // alters what gets printed.
        return coreCoefficients;
    }

    /**
     * @return array containing three coefficients used for the temperature correction.
     */
    public double[] getCorrectionCoefficients() {
        return correctionCoefficients;
    }

    public String getFilename() {
        return filename;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public String getInstrumentSerialId() {
        return serialId;
    }

    /**
     * @return the measurement date in milliseconds since epoch.
     */
    public long getMeasurementDate() {
        return measurementDate;
    }

    public double getNominalRange() {
        return nominalRange;
    }

    public ReferenceStandardEquipment getReferenceEquipment() {
        return referenceEquipment;
    }

    /**
     * @return null if not set
     */
    public String getSensor() {
        return sensor;
    }

    /**
     * @return null if not set
     */
    public String getSensorSerial() {
        return sensorSerial;
    }

    public double getStaticImmersionCoefficient() {
        return staticImmersionCoefficient;
    }

    /**
     * @return list of temperature calibration points.
     */
    public List<CalibrationPoint> getTemperatureCalibrationPoints() {
        return temperatureCalibrationPoints;
    }

    public double getTemperatureResidualThreshold() {
        return temperatureResidualThreshold;
    }

    /**
     * @return null if not set
     */
    public String getWavelength() {
        return wavelength;
    }
}
