/*
 * Holds an instrument and its list of calibrations, read from JSON by Jackson with unknown
 * properties ignored.
 */
package com.jalrivio.ruskin.calibration.odo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Instrument
{
	private int jobId;
	private int instrumentId;
	private String serialNumber;
	private String description;
	private boolean reference;
	private List<Calibration> calibrations;

	/**
	 * Starts ids at -1, text at empty and the calibration list empty, so fields missing from the
	 * JSON keep these values and addCalibrations has a list to append to.
	 */
	public Instrument()
	{
		this.jobId = -1;
		this.instrumentId = -1;
		this.serialNumber = "";
		this.description = "";
		this.reference = false;
		this.calibrations = new ArrayList<>();
	}

	/**
	 * Appends to the current list, which may be one passed in earlier through setCalibrations.
	 */
	public void addCalibrations( List<Calibration> newCalibrations )
	{
		calibrations.addAll( newCalibrations );
	}

	public List<Calibration> getCalibrations()
	{
		return calibrations;
	}

	public String getDescription()
	{
		return description;
	}

	public int getInstrument()
	{
		return instrumentId;
	}

	public int getJob()
	{
		return jobId;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public boolean isReference()
	{
		return reference;
	}

	public void setCalibrations( List<Calibration> calibrations )
	{
		this.calibrations = calibrations;
	}

	/**
	 * Stores a null description as an empty string.
	 */
	public void setDescription( String description )
	{
		this.description = description == null ? "" : description;
	}

	public void setInstrument( int instrument )
	{
		this.instrumentId = instrument;
	}

	public void setJob( int job )
	{
		this.jobId = job;
	}

	public void setReference( boolean reference )
	{
		this.reference = reference;
	}

	public void setSerialNumber( String serialNumber )
	{
		this.serialNumber = serialNumber;
	}
}
