/*
 * Holds one job read from JSON by Jackson, with the instruments and calibrations it contains. It
 * offers lookups over those lists by instrument id, calibration id and serial number. Jobs are
 * compared, hashed and ordered by job id alone. The constructor does not create the instrument and
 * calibration lists, so they must be set before any lookup is called.
 */
package com.jalrivio.ruskin.calibration.odo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Job implements Comparable<Job>
{
    private int     jobId;
	private int     jobstate;
	private String  jobstateDescription;
	private long    lastUpdate;
	private List<Instrument> instruments;
	private List<Calibration> calibrations;


	public Job()
    {
        this.jobstateDescription = "";
    }

    /**
     * Orders by ascending job id, and gives 0 for jobs with the same id.
     */
    @Override
	public int compareTo( final Job obj )
	{
		return equals( obj )
    		? 0
			: Integer.compare( getJob(), obj.getJob() );
	}

    @Override
	public boolean equals( final Object obj )
	{
	    if( this == obj )
	    {
	        return true;
	    }

	    if( obj == null )
	    {
	        return false;
	    }

	    if( getClass() != obj.getClass() )
	    {
	        return false;
	    }

	    final Job other = (Job)obj;

	    return this.jobId == other.jobId;
	}

	/**
	 * Returns a calibration whose id matches, or null when none does. If several match, which one
	 * is returned is not fixed.
	 */
	public Calibration getCalibration( final int id )
	{
		return calibrations.stream()
				.filter( c -> c.getCalibration() == id )
				.findAny()
				.orElse( null );
	}

	/**
	 * Lists, as strings, the ids of the calibrations whose instrument id matches.
	 */
	public String[] getCalibrationIds( final int instrument )
	{
		final List<String> list = new ArrayList<>();

		for( Calibration calibration : getCalibrations( instrument ) )
		{
			list.add( String.valueOf( calibration.getCalibration() ) );
		}

		return list.toArray( new String[list.size()] );
	}

	public List<Calibration> getCalibrations()
	{
		return calibrations;
	}

		//pick the calibrations associated with the instrument
    public List<Calibration> getCalibrations( final int instrument )
    {
    	return calibrations.stream()
    		.filter( c -> c.getInstrument() == instrument )
    		.collect( Collectors.toList() );
    }
    
	/**
	 * Compares serial numbers with equals, so the match is exact and case-sensitive. Returns null
	 * when none matches.
	 */
	public Instrument getInstrument( final String serial )
	{
		return instruments.stream()
				.filter( i -> i.getSerialNumber().equals( serial ) )
				.findAny()
				.orElse( null );
	}

	public List<Instrument> getInstruments()
	{
		return instruments;
	}

	public String[] getInstrumentSerialIDs()
	{
		final List<String> list = new ArrayList<>();

		for( Instrument i: instruments )
		{
			list.add( i.getSerialNumber() );
		}

		return list.toArray( new String[list.size()] );
	}

	public int getJob()
	{
		return jobId;
	}

	public int getJobstate()
	{
		return jobstate;
	}

	public String getJobstateDescription()
	{
		return jobstateDescription;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	/**
	 * Uses only jobId, matching equals, so equal jobs get the same hash code.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;

	    int result = 1;
	    result = prime * result + jobId;

	    return result;
	}

	public void setCalibrations( final List<Calibration> calibrations )
	{
		this.calibrations = calibrations;
	}

	public void setInstruments( final List<Instrument> instruments )
	{
		this.instruments = instruments;
	}

	public void setJob( final int job )
	{
		this.jobId = job;
	}

	public void setJobstate( final int jobstate )
	{
		this.jobstate = jobstate;
	}

	/**
	 * Stores null as an empty string, like the constructor's default.
	 */
	public void setJobstateDescription( final String jobstateDescription )
	{
		this.jobstateDescription = jobstateDescription == null ? "" : jobstateDescription;
	}

	public void setLastUpdate( final long lastUpdate )
	{
		this.lastUpdate = lastUpdate;
	}
}
