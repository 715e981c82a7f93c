/*
 * Holds the Licor-specific values for a PAR certificate on top of the inherited general fields:
 * channel ranging, channel index, sensor name and serial, temperature and the calibration data
 * object. PARLicorPDFCertificate reads it through the getters.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.PARLicorCalibrationData;

/**
 * This class contains all of the information needed to display Licor information on the calibration certificate.
 * 
 */
public class PARLicorCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation
{
	private String channelRanging;
	private int channelIndex;
	private String sensor;
	private String sensorSerial;
	private double temperature;

	/**
	 * Returned by reference. The certificate reads its reference-value and voltage-ratio arrays
	 * row by row, using the length of the reference-type array as the row count.
	 */
	private PARLicorCalibrationData data;

	public int getChannelIndex()
	{
		return channelIndex;
	}


	public String getChannelRanging()
	{
		return channelRanging;
	}


	public PARLicorCalibrationData getData()
	{
		return data;
	}


	public String getSensor()
	{
		return sensor;
	}


	/**
	 * May be null; the certificate then prints "NA".
	 */
	public String getSensorSerial()
	{
		return sensorSerial;
	}


	public double getTemperature()
	{
		return temperature;
	}


	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}


	public void setChannelRanging(String channelRanging)
	{
		this.channelRanging = channelRanging;
	}


	public void setData(PARLicorCalibrationData data)
	{
		this.data = data;
	}


	public void setSensor(String sensor)
	{
		this.sensor = sensor;
	}


	public void setSensorSerial(String sensorSerial)
	{
		this.sensorSerial = sensorSerial;
	}


	public void setTemperature(double temperature)
	{
		this.temperature = temperature;
	}

}
