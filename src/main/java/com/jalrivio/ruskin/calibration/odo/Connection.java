/*
 * Fetches jobs, the current status and an instrument's calibrations from a REST web service and
 * maps the JSON replies onto Job, Status and Instrument objects with Jackson. Each public retrieve
 * method uses either the built-in service base or a base from the caller, and appends a fixed
 * resource path. Every request goes through getResponse, which does the HTTP GET and parses the
 * text into a tree. Failures are logged, not thrown, so callers get null, an empty list or a
 * default object instead of an exception.
 */
package com.jalrivio.ruskin.calibration.odo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Connection
{
	private static final Logger LOG = Logger.getLogger( Connection.class );

	public static final String  ODO_WEB_SERVICE = "https://calibration-service.example/api/v0/";

	private static final String JOBS = "jobs";
	private static final String CURRENT = "current";
	private static final String INSTRUMENTS = "instruments";
	private static final String SERIAL = "serial";
	private static final String SEPERATOR = "/";

	/**
	 * Returns the first element when the reply is a JSON array. It returns null for an empty
	 * array, a null reply, or any read or REST failure. Any other reply is mapped whole as one
	 * Instrument.
	 */
	private static Instrument getCalibrations( final String location, final String key )
	{
        final ObjectMapper mapper = new ObjectMapper();

        try
		{
            final JsonNode response = getResponse( location, key );

            if( response == null )
            {
            	return null;
            }

            if( response.isArray() )
        	{
        		Iterator<JsonNode> instruments = response.iterator();
        		if( instruments.hasNext() )
        		{
        			final JsonNode jsonCalibration = instruments.next();
        			return mapper.readValue( jsonCalibration.toString(), Instrument.class );
        		}
        		else
        		{
        			return null;
        		}
        	}
        	else
        	{
        		return mapper.readValue( response.toString(), Instrument.class );
        	}
		}
		catch( IOException | RestClientException e )
		{
			LOG.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * A single-object reply becomes a one-element list. If parsing fails partway through an array,
	 * the jobs already parsed are still returned.
	 */
	private static List<Job> getJobs( final String location, final String key )
	{
		final List<Job> list = new ArrayList<>();
        final ObjectMapper mapper = new ObjectMapper();

        try
		{
            final JsonNode response = getResponse( location, key );

            if( response != null )
			{
				if( response.isArray() )
				{
		    		for( final JsonNode jsonJob: response )
		    		{
		    			Job job = mapper.readValue( jsonJob.toString(), Job.class );

		    			LOG.info( job.getJob() );
		    			list.add( job );
		    		}
				}
				else
				{
					Job job = mapper.readValue( response.toString(), Job.class );

					LOG.info( job.getJob() );
					list.add( job );
				}
			}
		}
		catch( IOException | RestClientException e )
		{
			LOG.error( e.getMessage(), e );
		}

		return list;
	}

	/**
	 * Joins location and key with no separator, so the location must end with one. A null body or
	 * unparseable text gives null, while RestClientException is passed to the caller.
	 */
	private static JsonNode getResponse( final String location, final String key )
		throws RestClientException
	{
    	try
		{
            final String response = RestClient.get( location + key );

            return response == null
            	? null
            	: new ObjectMapper().readTree( response );
		}
		catch( IOException e )
		{
			LOG.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * A null reply gives a default Status, whereas a read or REST failure gives null.
	 */
	private static Status getStatus( final String location, final String key )
	{
		Status status = null;
        final ObjectMapper mapper = new ObjectMapper();

		try
		{
            final JsonNode response = getResponse( location, key );

            if( response == null )
            {
            	return new Status();
            }

	        status = mapper.readValue( response.toString(), Status.class );
		}
		catch( IOException | RestClientException e )
		{
			LOG.error( e.getMessage(), e );
		}

		return status;
	}

	public static List<Job> retriveAllJobs()
	{
		return retriveAllJobs( ODO_WEB_SERVICE );
	}

	public static List<Job> retriveAllJobs( final String location )
	{
		return getJobs( location, JOBS );
	}

	public static Job retriveCurrentJob()
	{
		return retriveCurrentJob( ODO_WEB_SERVICE );
	}

	/**
	 * Takes the first job when the current-job reply holds several, and null when none were
	 * parsed.
	 */
	public static Job retriveCurrentJob( final String location )
	{
		final List<Job> list = getJobs( location, JOBS + SEPERATOR + CURRENT );

		return list.isEmpty()
			? null
				: list.get( 0 );
	}

	public static Status retriveCurrentStatus()
	{
		return retriveCurrentStatus( ODO_WEB_SERVICE );
	}

	public static Status retriveCurrentStatus( final String location )
	{
		return getStatus( location, CURRENT );
	}

	public static Instrument retriveInstrumentCalibration( final String serialID )
	{
		return retriveInstrumentCalibration( ODO_WEB_SERVICE, serialID );
	}

	/**
	 * Builds the path instruments/serial/ followed by the serial id exactly as given, without
	 * escaping it.
	 */
	public static Instrument retriveInstrumentCalibration( final String location, final String serialID )
	{
		return getCalibrations( location, INSTRUMENTS + SEPERATOR + SERIAL + SEPERATOR + serialID);
	}

	private Connection(){};
}
