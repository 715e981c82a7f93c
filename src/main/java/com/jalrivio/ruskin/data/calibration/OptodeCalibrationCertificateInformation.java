package com.jalrivio.ruskin.data.calibration;

/**
 * This type represents the calibration data found in a calibration certificate for an Optode sensor.
 */
public class OptodeCalibrationCertificateInformation {
	/**
	 * This constant is not read anywhere in the class; the constructor writes the same literal
	 * directly.
	 */
	private static final String NAME = "RBRoptode";

	private double[] coefficients;
	private String serialNumber;
	private String foilBatch;
	private String name;
	private String operator;
	private String approver;
	private String calibrationID;
	/**
	 * Unlike the general certificate, this defaults to the construction time instead of 0.
	 */
	private long measurementDate;
	
	/**
	 * Constructs an empty {@link OptodeCalibrationCertificateInformation}.
	 */
	public OptodeCalibrationCertificateInformation() {
		// These defaults apply only at construction; the setters can overwrite them with anything,
		// including null.
		this.name = "RBRoptode";
		this.operator = "operator1";
		// Because this is wall-clock time in milliseconds, two instances made at different moments
		// get different dates.
		this.measurementDate = System.currentTimeMillis();
	}
	
	/**
     * Returns the name of the approver associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @return the approver name associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public String getApprover() { return this.approver; }
	
	/**
     * Returns the calibration ID associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @return the calibration ID associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public String getCalibrationID() { return this.calibrationID; }
	
	/**
     * Returns the coefficients associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @return the coefficients associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public double[] getCoefficients() {
        // Each call returns a copy or null, so callers can never change the stored array.
        return this.coefficients == null
        		? null
				: this.coefficients.clone();
    }
	
	/**
     * Returns the foil batch associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @return the foil batch associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public String getFoilBatch() { return this.foilBatch; }
	
	/**
     * Returns the marketing name associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @return the marketing name associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public String getMarketingName() { return this.name; }
	
	/** Returns the measurement date associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @return the measurement date associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public long getMeasurementDate() { return this.measurementDate; }
	
	/**
     * Returns the operator name associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @return the operator name associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public String getOperator() { return this.operator; }
	
	/**
     * Returns the serial number associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @return the serial number associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public String getSerialNumber() { return this.serialNumber; }
	
	/**
     * Sets the approver name to be associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @param approver the approver name to be associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public void setApprover(final String approver) { this.approver = approver; }
	
	/**
     * Sets the calibration ID to be associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @param ID the calibration ID to be associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public void setCalibrationID(final String ID) { this.calibrationID = ID; }
	
	/**
     * Sets the coefficients to be associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @param coefficients the coefficients to be associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public void setCoefficients(final double[] coefficients) {
        // The array is copied in so that later changes to the caller's array do not affect this
        // object.
        this.coefficients = coefficients == null
        		? null
				: coefficients.clone();
    }
	
	/**
     * Sets the foil batch to be associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @param foilBatch the foil batch to be associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public void setFoilBatch(final String foilBatch) { this.foilBatch = foilBatch; }
	
	/**
     * Sets the marketing name of the instrument.
     * The marketing name to be associated with the {@link Instrument} of this {@link OptodeCalibrationCertificateInformation}.
     */
	public void setMarketingName(final String name) { this.name = name; }
	
	/** Sets the measurement date to be associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @param date the measurement date to be associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public void setMeasurementDate(final long date) { this.measurementDate = date; }
	
	/**
     * Sets the operator name to be associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @param operator the operator name to be associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public void setOperator(final String operator) { this.operator = operator; }
	
	/**
     * Sets the serial number to be associated with this {@link OptodeCalibrationCertificateInformation}.
     * 
     * @param serialNumber the serial number to be associated with this {@link OptodeCalibrationCertificateInformation}
     */
	public void setSerialNumber(final String serialNumber) { this.serialNumber = serialNumber; }
}
