/*
 * Declares the bath operations on top of close and connection status: temperature and set point
 * access, flag queries and switches, sampling rate and duty cycle.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

public interface IBathReference extends IReferenceConnection {

	public void enableBackPressure(Boolean enable);

	public void enableCooler(Boolean enable);

	public Integer getAutoSamplingRate();

	public Double getSetPoint();
	
	public Double getTemperature();
	
	public Boolean isBackPressureEnabled();
	
	public Boolean isCoolerEnabled();
	
	public Boolean isExpansionValveOpen();
	
	public Boolean isHeaterHigh();
	
	public Integer retrieveDutyCycleFromBath();
	
	public void setExpansionValveHigh(Boolean high);

	public void setHeaterHigh(Boolean high);
	public void setSetPoint(Double setPoint);
}
