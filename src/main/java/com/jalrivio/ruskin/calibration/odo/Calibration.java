/*
 * Holds one calibration record read from JSON by Jackson, with unknown properties ignored, and
 * turns its name-to-value coefficient map into an array or a sorted copy. The getters and setters
 * just read and write the fields. The two coefficient helpers read the values map, so it must be
 * set before either is called.
 */
package com.jalrivio.ruskin.calibration.odo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Calibration
{
	private int calibrationId;
	private int jobId;
	private int instrumentId;
	private int fittype;
	private long runAt;
	private double r2;
	private double rmse;
	private String description;
	private String status;
	private String user;
	private Map<String,Double> values;

	public int getCalibration()
	{
		return calibrationId;
	}

	/**
	 * Builds a zero-filled array of length size and puts each map value at the index parsed from
	 * its key minus the first character, so a key "C3" with value 2.5 sets element 3 to 2.5 and
	 * unlisted indexes stay 0.0. A key whose index is not below size throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric suffix throws NumberFormatException.
	 */
	public double[] getCoefficientArray( final int size )
	{
		final double[] coefficients = new double[size];
		Arrays.fill( coefficients, 0.0 );

		for (Map.Entry<String, Double> entry : values.entrySet())
		{
			int coefficientIndex = Integer.parseInt( entry.getKey().substring( 1 ) );
			coefficients[coefficientIndex] = entry.getValue();
		}

		return coefficients;
	}

	public String getDescription()
	{
		return description;
	}

	public int getFittype()
	{
		return fittype;
	}

	public int getInstrument()
	{
		return instrumentId;
	}

	public int getJob()
	{
		return jobId;
	}

	public double getR2()
	{
		return r2;
	}

	public double getRmse()
	{
		return rmse;
	}

	public long getRunAt()
	{
		return runAt;
	}

	//sorted by coefficient name
	public Map<String,Double> getSortedValues()
	{
		return new TreeMap<>( values );
	}

	public String getStatus()
	{
		return status;
	}

	public String getUser()
	{
		return user;
	}

	public Map<String, Double> getValues()
	{
		return values;
	}

	public void setCalibration( int calibration )
	{
		this.calibrationId = calibration;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public void setFittype( int fittype )
	{
		this.fittype = fittype;
	}

	public void setInstrument( int instrument )
	{
		this.instrumentId = instrument;
	}

	public void setJob( int job )
	{
		this.jobId = job;
	}

	public void setR2( double r2 )
	{
		this.r2 = r2;
	}

	public void setRmse( double rmse )
	{
		this.rmse = rmse;
	}

	public void setRunAt( long runAt )
	{
		this.runAt = runAt;
	}

	public void setStatus( String status )
	{
		this.status = status;
	}

	public void setUser( String user )
	{
		this.user = user;
	}

	public void setValues( Map<String, Double> values )
	{
		this.values = values;
	}
}
