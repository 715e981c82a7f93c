package com.jalrivio.ruskin.data.calibration;

/**
 * This type represents the general calibration certificate data found for all sensors.
 */
public class GeneralCalibrationCertificateInformation {
    
    /**
     * Only copies pass in and out of this field, so it never shares an array with a caller.
     */
    private double[] coefficients;
    /**
     * The marketing name, serial number, operator and approver all start as null.
     */
    private String marketingName;
    private String serialNumber;
    private String fileName;
    /**
     * The two dates are plain longs defaulting to 0; nothing here fixes their unit or epoch.
     */
    private long measurementDate;
    private long issueDate;
    private String operator;
    private String approver;
    
    /**
     * Constructs an empty {@link GeneralCalibrationCertificateInformation}.
     */
    public GeneralCalibrationCertificateInformation() { this.fileName = ""; }

    /**
     * Returns the name of the approver associated with this {@link GeneralCalibrationCertificateInformation}.
     * 
     * @return the approver name associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public String getApprover() { return this.approver; }

    /**
     * Returns the coefficients associated with this {@link GeneralCalibrationCertificateInformation}.
     * 
     * @return the coefficients associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public double[] getCoefficients() {
        // Each call returns a fresh copy, so mutations made by callers never reach this object.
        return this.coefficients == null
        		? null
				: this.coefficients.clone();
    }

    /**
     * Returns the file name corresponding to the saved calibration certificate associated with this
     * {@link GeneralCalibrationCertificateInformation}.
     * 
     * @return the file name of the saved calibration certificate associated with this
     * {@link GeneralCalibrationCertificateInformation}.
     */
    public String getFileName() { return this.fileName; }

    /**
     * Returns the date this calibration certificate was issued on for this {@link GeneralCalibrationCertificateInformation}.
     * 
     * @return the issue date of the calibration certificate for this {@link GeneralCalibrationCertificateInformation}
     */
    public long getIssueDate() { return this.issueDate; }

    /**
     * Returns the marketing name associated with the current instrument.
     * 
     * @return marketing name associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public String getMarketingName() { return this.marketingName; }

    /**
     * Returns the date on which the measurements contained in this calibration certificate were taken for this
     * {@link GeneralCalibrationCertificateInformation}. 
     * 
     * @return the measurement date of the calibration certificate for this {@link GeneralCalibrationCertificateInformation}
     */
    public long getMeasurementDate() { return this.measurementDate; }

    /**
     * Returns the name of the operator who worked on this {@link Instrument} associated with this
     * {@link GeneralCalibrationCertificateInformation}.
     * 
     * @return the name of the operator associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public String getOperator() { return this.operator; }

    /**
     * Returns the serial number associated with this {@link GeneralCalibrationCertificateInformation}.
     * 
     * @return the serial number associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public String getSerialNumber() { return this.serialNumber; }

    /**
     * Sets the approver name to be associated with this {@link GeneralCalibrationCertificateInformation}.
     * 
     * @param approver the approver name to be associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public void setApprover(final String approver) { this.approver = approver; }

    /**
     * Sets the coefficients belonging to this {@link GeneralCalibrationCertificateInformation}.
     * 
     * @param coefficients coefficients to be associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public void setCoefficients(final double[] coefficients) {
        // A null argument clears the coefficients; a non-null array is copied.
        this.coefficients = coefficients == null
        		? null
				: coefficients.clone();
    }

    /**
     * Sets the file name of the calibration certificate associated with this {@link GeneralCalibrationCertificateInformation}.
     * 
     * @param fileName the name of the file to be associated to this
     * {@link GeneralCalibrationCertificateInformation}
     */
    public void setFileName(final String fileName) { this.fileName = fileName; }

    /**
     * Sets the issue date of the calibration certificate to be associated with this
     * {@link GeneralCalibrationCertificateInformation}.
     * 
     * @param issueDate the issue date to be associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public void setIssueDate(final long issueDate) { this.issueDate = issueDate; }

    /**
     * Sets the marketing name associated with the current instrument.
     * 
     * @param marketingName instrument marketing name to be associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public void setMarketingName(final String marketingName) { this.marketingName = marketingName; }

    /**
     * Sets the measurement date to be associated with this {@link GeneralCalibrationCertificateInformation}.
     * 
     * @param measurementDate the measurement date to be associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public void setMeasurementDate(final long measurementDate) { this.measurementDate = measurementDate; }

    /**
     * Sets the operator name to be associated with this {@link GeneralCalibrationCertificateInformation}.
     * 
     * @param operator the operator name to be associated with this {@link GeneralCalibrationCertificateInformation}
     */
    public void setOperator(final String operator) { this.operator = operator; }

    /**
     * Sets the serial number to be associated to the instrument of this
     * {@link GeneralCalibrationCertificateInformation}.
     * 
     * @param serialNumber the serial number to be associated to this {@link GeneralCalibrationCertificateInformation}'s {@link Instrument}
     */
    public void setSerialNumber(final String serialNumber) { this.serialNumber = serialNumber; }
}
