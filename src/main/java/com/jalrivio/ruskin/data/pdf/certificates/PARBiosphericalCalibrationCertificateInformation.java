/*
 * Holds everything a Bio-spherical PAR certificate prints beyond the inherited general fields. It
 * adds the sensor name and serial, channel index, standard lamp, temperature and the calibration
 * data object. PARBiosphericalPDFCertificate reads it through the getters.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.PARBiosphericalCalibrationData;

public class PARBiosphericalCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation
{
	private int channelIndex;
	private String sensor;
	private String sensorSerial;
	private double temperature;
	private String standard;
	/**
	 * Returned by reference. The certificate indexes its reference, quanta, sensor-output and
	 * voltage-ratio arrays in parallel, using the length of the reference-type array as the row
	 * count.
	 */
	private PARBiosphericalCalibrationData data;

	public int getChannelIndex()
	{
		return channelIndex;
	}


	public PARBiosphericalCalibrationData getData()
	{
		return data;
	}


	public String getSensor()
	{
		return sensor;
	}


	/**
	 * May be null; the certificate then prints "NA" in its place.
	 */
	public String getSensorSerial()
	{
		return sensorSerial;
	}


	public String getStandard()
	{
		return standard;
	}


	public double getTemperature()
	{
		return temperature;
	}


	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}


	public void setData(PARBiosphericalCalibrationData data)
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


	public void setStandard(String standard)
	{
		this.standard = standard;
	}


	public void setTemperature(double temperature)
	{
		this.temperature = temperature;
	}

}
