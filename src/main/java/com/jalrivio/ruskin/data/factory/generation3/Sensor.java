package com.jalrivio.ruskin.data.factory.generation3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Sensor
{

	@JsonIgnoreProperties( ignoreUnknown = true )
	public static class StatusCodes
	{
		private static final String ERROR = "error";
		private static final String WARNING = "warning";
		private static final String INFORMATION = "information";
		
	    @JsonProperty( "code" ) private String code;
		@JsonProperty( "message" ) private String message;
		@JsonProperty( "severity" ) private String severity;
		
		public String getCode()
		{
			return code;
		}

		public String getMessage()
		{
			return message;
		}

		public boolean isError()
		{
			// Severity is compared in lower case with a fixed locale, so "Error" and "ERROR" both
			// match.
			return ERROR.equals( severity.toLowerCase( Locale.ENGLISH ) );
		}

		public boolean isInformation()
		{
			return INFORMATION.equals( severity.toLowerCase( Locale.ENGLISH ) );
		}

		public boolean isWarning()
		{
			return WARNING.equals( severity.toLowerCase( Locale.ENGLISH ) );
		}
	}
	
	private static final Map<String, Sensor> map = new HashMap<>();
	private static Sensor unknown;

	static
	{
		List<Sensor> sensor = JsonUtils.loadConfigurationJson( "sensor.json", new TypeReference<List<Sensor>>(){} );
		// Sensors are indexed by name; a later entry with the same name replaces an earlier one.
		sensor.forEach( obj -> map.put( obj.getName(), obj ) );
		// The fallback sensor keeps the field defaults: name "unknown", no options and no status
		// codes.
		unknown = new Sensor();
	}

	public static Sensor get( String key )
	{
		// The fallback search over options runs on every call, even when the name is found
		// directly, because getOrDefault evaluates its default argument first.
		return map.getOrDefault( key, getFromOptions( key ) );
	}

	/**
	 * Finds the sensor that lists the given name among its options
	 *
	 * @param key
	 * @return the matching sensor, or the unknown sensor if none matches
	 */
	public static Sensor getFromOptions( String key )
	{
		for( Sensor sensor : map.values() )
		{
			// Returns the first sensor, in map iteration order, whose option list contains the
			// key.
			if( sensor.getOptions().contains( key ) )
			{
				return sensor;
			}
		}
		
		return unknown;
	}

	@JsonProperty( "name" ) private String name = "unknown";
	@JsonProperty( "options" ) private List<String> options = new ArrayList<>();
	@JsonProperty( "configuration" ) private Map<String, Object> configuration = new HashMap<>();

	@JsonProperty( "type" ) private String type = "other";
	@JsonProperty( "requires12voltrail" ) private boolean requires12voltrail = false;
	@JsonProperty( "statuscodes" ) private List<StatusCodes> statusCodes = new ArrayList<>();
	
	public Map<String, Object> getConfiguration()
	{
		return configuration;
	}

	public String getName()
	{
		return name;
	}

	public List<String> getOptions()
	{
		return options;
	}

	public String getType()
	{
		return type;
	}

	public boolean isValidOption( String sensorType )
	{
		if( sensorType == null )
		{
			return false;
		}

		// A null type is rejected before it reaches the name comparison.
		return name.equals( sensorType ) || options.contains( sensorType );
	}
	
	
	public boolean hasStatusCodes() 
	{
		return !this.statusCodes.isEmpty();
	}
	
	/**
	 * Returns the message for a given status code. {@code "unknown"} if no code exists.
	 *
	 * @param code
	 * @return the message for a given status code. {@code "unknown"} if no code exists.
	 */
	public String getStatusMessage( byte code ) 
	{
		// Codes are parsed with Integer.decode, so "0x1F", "#1F" and "31" all match the same
		// status byte; the byte is read unsigned, so byte -1 matches code 255.
		Optional<StatusCodes> status = statusCodes.stream().filter( s -> Integer.decode( s.getCode() ).intValue() == Byte.toUnsignedInt( code ) ).findFirst();
		
		// When no status code matches, the text "unknown" is returned.
		return ( status.isPresent() ) ? status.get().getMessage() : "unknown" ;
	}

	/**
	 * Returns true if the status code is an error or has no definition.
	 * 
	 * @param code
	 * @return true if the status code is an error or has no definition.
	 */
	public boolean isErrorCode( byte code ) 
	{
		Optional<StatusCodes> status = statusCodes.stream().filter( s -> Integer.decode( s.getCode() ).intValue() == Byte.toUnsignedInt( code ) ).findFirst();
		
		// A code missing from the list counts as an error, so a sensor with no status codes treats
		// every code as an error.
		return ( status.isPresent() ) ? status.get().isError() : true ;
	}

	
	public boolean requires12VoltRail()
	{
		return requires12voltrail;
	}
}
