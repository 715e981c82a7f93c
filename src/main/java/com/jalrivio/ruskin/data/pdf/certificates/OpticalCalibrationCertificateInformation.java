/*
 * Holds optical calibration inputs on top of the general certificate information: temperature,
 * sensor name and serial, channel index and ranging, and a reference-standard item. Each field is
 * set on its own, with no null handling.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;

public class OpticalCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {
	private double temperature;
	private String sensor;
	/**
	 * A null sensorSerial makes OpticalPDFCertificate leave out the whole sensor line, sensor name
	 * included.
	 */
	private String sensorSerial;
	private int channelIndex;
	/**
	 * Defaults to true, so a channel counts as ranging unless setIsRangingChannel(false) is
	 * called; the range is printed only when this is true and channelRanging is non-null.
	 */
	private boolean isRangingChannel = true;
	private String channelRanging;
	private ReferenceStandardEquipment referenceEquipment;
	
	public int getChannelIndex() {
		return channelIndex;
	}

	public String getChannelRanging() {
		return channelRanging;
	}
	
	public ReferenceStandardEquipment getReferenceEquipment() {
		return referenceEquipment;
	}
	
	public String getSensor() {
		return sensor;
	}

	public String getSensorSerial() {
		return sensorSerial;
	}

	public double getTemperature() {
		return temperature;
	}

	public boolean isRangingChannel() {
		return isRangingChannel;
	}

	public void setChannelIndex(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	public void setChannelRanging(String channelRanging) {
		this.channelRanging = channelRanging;
	}

	public void setIsRangingChannel(boolean isRangingChannel) {
		this.isRangingChannel = isRangingChannel;
	}
		
	public void setReferenceEquipment(ReferenceStandardEquipment referenceEquipment) {
		this.referenceEquipment = referenceEquipment;
	}

	public void setSensor(String sensor) {
		this.sensor = sensor;
	}

	public void setSensorSerial(String sensorSerial) {
		this.sensorSerial = sensorSerial;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}
}
