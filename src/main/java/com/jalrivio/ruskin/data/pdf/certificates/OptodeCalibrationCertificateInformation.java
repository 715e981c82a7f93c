/*
 * Mutable holder for the values an optode calibration certificate prints, read by
 * OptodePDFCertificate through its getters. The coefficient array is copied on the way in and on
 * the way out, so no caller can change the stored values afterwards. Both timestamps start at
 * construction time, and only the measurement date can be replaced later.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

public class OptodeCalibrationCertificateInformation
{
	private static final String NAME = "RBRoptode";
	private double[] coefficients;
	private long issueDate;
	private long measurementDate;
	private String approver;
	private String calibrationID;
	/**
	 * Starts as the NAME constant; setMarketingName may replace it, including with null.
	 */
	private String name = NAME;
	private String operator = "jdoe";
	private String serialNumber;
	private String foilBatch;


	/**
	 * Two separate clock reads, so the issue date can be a millisecond or so later than the
	 * measurement date.
	 */
	public OptodeCalibrationCertificateInformation()
	{
		measurementDate = System.currentTimeMillis();

		issueDate = System.currentTimeMillis();
	}


	public String getApprover()
	{
		return approver;
	}


	public String getCalibrationID()
	{
		return calibrationID;
	}


	/**
	 * A null array stays null; any other array comes back as a fresh copy, so editing the result
	 * leaves this object unchanged.
	 */
	public double[] getCoefficients()
	{
		return coefficients == null ? null : coefficients.clone();

	}


	public String getFoilBatch()
	{
		return foilBatch;
	}


	public String getMarketingName()
	{
		return name;
	}


	public long getMeasurementDate()
	{
		return measurementDate;
	}


	public long getIssueDate()
	{
		return issueDate;
	}


	public String getOperator()
	{
		return operator;
	}


	public String getSerialNumber()
	{
		return serialNumber;
	}


	public void setApprover(String approver)
	{
		this.approver = approver;
	}


	public void setCalibrationID(String calibrationID)
	{
		this.calibrationID = calibrationID;
	}


	public void setCoefficients(double[] coefficients)
	{
		// Stores a copy, so later changes to the caller's array do not reach the certificate.
		this.coefficients = coefficients == null ? null : coefficients.clone();
	}


	public void setFoilBatch(String foilBatch)
	{
		this.foilBatch = foilBatch;
	}


	public void setMarketingName(String name)
	{
		this.name = name;
	}


	public void setMeasurementDate(long measurmentDate)
	{
		this.measurementDate = measurmentDate;
	}


	public void setOperator(String operator)
	{
		this.operator = operator;
	}


	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
}
