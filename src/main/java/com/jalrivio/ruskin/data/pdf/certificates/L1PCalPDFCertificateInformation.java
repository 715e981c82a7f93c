/*
 * Holds the data for one pressure calibration certificate, filled through setters and then read by
 * L1PCalPDFCertificate. The array setters and getters clone, so the caller and this object never
 * share an array, although the PCalDataPoint objects inside are shared because the copy is
 * shallow. A null array passed to a setter throws NullPointerException. The getters for the two
 * point arrays clone the field directly, so calling them before the matching setter also throws.
 * The correction coefficients getter returns an empty array when none were set. The gauge pressure
 * string must begin with an integer token, which may contain commas, because the certificate
 * parses that token as the instrument rating.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;

public class L1PCalPDFCertificateInformation extends GeneralCalibrationCertificateInformation {

    private int    		 channelIndex;
    private String 		 channelRanging;
    private double 		 coreHeadInMillimeters;
    private PCalDataPoint[] coreSelectionPoints;
    private double 		 coreTemperature;
    private double[]       correctionCoefficients;
    private boolean 	    correctionRequired;
    private DBType		    dbType;
    private String          equationType;
    /**
     * Protected so subclasses can set it directly; the certificate parses its first
     * space-separated token as an integer, e.g. "2,000 dbar" gives 2000.
     */
    protected String 		 gaugePressure;
    private String 		 loggerModel;
    private String 		 loggerSerial;
    private long 		     loggerStart;
    private PcalSource      pcalSource;
    private String          sensor;
    private String          sensorSerialNumber;
    private PCalDataPoint[] temperatureCorrectionSelectedPoints;

    public int getChannelIndex() {
        return channelIndex;
    }

    public String getChannelRanging() {
        return channelRanging;
    }

    public double getCoreHeadInMillimeters() {
        return coreHeadInMillimeters;
    }

    /**
     * Throws NullPointerException if setCoreSelectionPoints was never called.
     */
    public PCalDataPoint[] getCoreSelectionPoints() {
        return coreSelectionPoints.clone();
    }

    public double getCoreTemperature() {
        return coreTemperature;
    }

    public double[] getCorrectionCoefficients() {
        // An empty array, never null, when no coefficients were set; the certificate checks the
        // length to decide whether to print the correction block.
        return correctionCoefficients == null ? new double[0] : correctionCoefficients.clone();
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getEquationType() {
        return equationType;
    }

    public String getGaugePressure() {
        return gaugePressure;
    }

    public String getLoggerModel() {
        return loggerModel;
    }

    public String getLoggerSerial() {
        return loggerSerial;
    }

    public long getLoggerStart() {
        return loggerStart;
    }

    public PcalSource getPcalSource() {
        return pcalSource;
    }

    public String getSensor() {
        return sensor;
    }

    public String getSensorSerialNumber() {
        return sensorSerialNumber;
    }

    /**
     * Throws NullPointerException if setTemperatureCorrectionSelectedPoints was never called.
     */
    public PCalDataPoint[] getTemperatureCorrectionSelectedPoints() {
        return temperatureCorrectionSelectedPoints.clone();
    }

    public boolean isCorrectionRequired() {
        return correctionRequired;
    }

    public void setChannelIndex(final int i) {
        channelIndex = i;
    }

    public void setChannelRanging(final String ranging) {
        channelRanging = ranging;
    }

    public void setCoreHeadInMillimeters(final double coreHeadInMillimeters) {
        this.coreHeadInMillimeters = coreHeadInMillimeters;
    }

    public void setCoreSelectionPoints(final PCalDataPoint[] coreSelectionPoints) {
        // Stores a copy, so later changes to the caller's array do not affect the certificate.
        this.coreSelectionPoints = coreSelectionPoints.clone();
    }

    public void setCoreTemperature(final double coreTemperature) {
        this.coreTemperature = coreTemperature;
    }

    public void setCorrectionCoefficients(final double[] correctionCoefficients) {
        // A null argument throws here, so to have no coefficients, leave this setter uncalled or
        // pass an empty array.
        this.correctionCoefficients = correctionCoefficients.clone();
    }

    public void setCorrectionRequired(final boolean correctionRequired) {
        this.correctionRequired = correctionRequired;
    }

    public void setDbType(final DBType dbType) {
        this.dbType = dbType;
    }

    public void setEquationType(final String equationType) {
        this.equationType = equationType;
    }

    public void setGaugePressure(final String gaugePressure) {
        this.gaugePressure = gaugePressure;
    }

    public void setLoggerModel(final String loggerModel) {
        this.loggerModel = loggerModel;
    }

    public void setLoggerSerial(final String loggerSerial) {
        this.loggerSerial = loggerSerial;
    }

    public void setLoggerStart(final long loggerStart) {
        this.loggerStart = loggerStart;
    }

    public void setPcalSource(final PcalSource pcalSource) {
        this.pcalSource = pcalSource;
    }

    public void setSensor(final String sensor) {
        this.sensor = sensor;
    }

    public void setSensorSerialNumber(final String sensorSerialNumber) {
        this.sensorSerialNumber = sensorSerialNumber;
    }

    public void setTemperatureCorrectionSelectedPoints(final PCalDataPoint[] temperatureCorrectionSelectedPoints) {
        this.temperatureCorrectionSelectedPoints = temperatureCorrectionSelectedPoints.clone();
    }
}
