package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.database.sqlite.usage.DatasetRuskinUsage;
import com.jalrivio.ruskin.database.sqlite.usage.HardwareRuskinUsage;
import com.jalrivio.ruskin.database.sqlite.usage.IPDetails;
import com.jalrivio.ruskin.database.sqlite.usage.IPLocationRuskinUsage;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinUsage;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinUsageUtils;
import com.jalrivio.ruskin.database.sqlite.usage.SessionRuskinUsage;
import com.jalrivio.ruskin.database.sqlite.usage.SimulateRuskinUsage;
import com.sforce.soap.enterprise.sobject.RuskinUsage__c;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class RuskinUsageConverter
{
	/**
	 * Used only by parseCoordinate, to report a coordinate that is missing or fails to parse.
	 */
	private static final Logger LOG = Logger.getLogger(RuskinUsageConverter.class);

	/**
	 * The three helpers write disjoint fields, so their order does not matter. The timestamp is
	 * epoch milliseconds, turned into a Calendar in the default time zone.
	 */
	private void convertBaseVariables(RuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		Calendar calTimeStamp = Calendar.getInstance();
		calTimeStamp.setTimeInMillis(ruskinUsage.getTimeStamp());
		ruskinUsage__c.setTimestamp__c(calTimeStamp);
		
		convertLocation(ruskinUsage, ruskinUsage__c);
		convertSession(ruskinUsage, ruskinUsage__c);
		convertHardware(ruskinUsage, ruskinUsage__c);
	}

	/**
	 * Counts and memory are cast to double for the remote fields; the MAC goes through
	 * parseMacAddress first.
	 */
	private void convertHardware(RuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		ruskinUsage__c.setArchitecture__c(ruskinUsage.getArchitecture());
		ruskinUsage__c.setOperating_System__c(ruskinUsage.getOs());
		ruskinUsage__c.setMac_Address__c(parseMacAddress(ruskinUsage.getMacAddress()));
		ruskinUsage__c.setProcessors__c((double) ruskinUsage.getProcessors());
		ruskinUsage__c.setTotalMemory__c((double) ruskinUsage.getTotalMemory());
	}

	private void convertLocation(RuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		if(isOfflineIP(ruskinUsage.getPublicIP()))
		{
			populateOfflineIPDetails(ruskinUsage__c);
		}
		else
		{
			populateLocationDetailsFromEvent(ruskinUsage, ruskinUsage__c);
		}
	}

	/**
	 * Dataset events add serial, model and file type to the base fields.
	 */
	private RuskinUsage__c convertRuskinUsage(DatasetRuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		convertBaseVariables(ruskinUsage, ruskinUsage__c);
		
		ruskinUsage__c.setSerial__c(ruskinUsage.getSerial());
		ruskinUsage__c.setModel__c(ruskinUsage.getModel());
		ruskinUsage__c.setFile_Type__c(ruskinUsage.getFileType());
		
		return ruskinUsage__c;
	}

	/**
	 * Hardware, location and session events carry nothing beyond the base fields, so these
	 * overloads only delegate.
	 */
	private RuskinUsage__c convertRuskinUsage(HardwareRuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		convertBaseVariables(ruskinUsage, ruskinUsage__c);
		return ruskinUsage__c;
	}

	private RuskinUsage__c convertRuskinUsage(IPLocationRuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		convertBaseVariables(ruskinUsage, ruskinUsage__c);
		return ruskinUsage__c;
	}

	private RuskinUsage__c convertRuskinUsage(SessionRuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		convertBaseVariables(ruskinUsage, ruskinUsage__c);
		return ruskinUsage__c;
	}

	/**
	 * Simulation events add five channel values and the fast, tides and waves flags.
	 */
	private RuskinUsage__c convertRuskinUsage(SimulateRuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		convertBaseVariables(ruskinUsage, ruskinUsage__c);
		
		ruskinUsage__c.setChannel_1__c(ruskinUsage.getChannel1());
		ruskinUsage__c.setChannel_2__c(ruskinUsage.getChannel2());
		ruskinUsage__c.setChannel_3__c(ruskinUsage.getChannel3());
		ruskinUsage__c.setChannel_4__c(ruskinUsage.getChannel4());
		ruskinUsage__c.setChannel_5__c(ruskinUsage.getChannel5());
		ruskinUsage__c.setHas_Fast__c(ruskinUsage.getHasFast());
		ruskinUsage__c.setHas_Tides__c(ruskinUsage.getHasTides());
		ruskinUsage__c.setHas_Waves__c(ruskinUsage.getHasWaves());
		
		return ruskinUsage__c;
	}

	private void convertSession(RuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		ruskinUsage__c.setSession_Duration__c((double) ruskinUsage.getDuration());
		ruskinUsage__c.setFeatureCodes__c(ruskinUsage.getFeatures());
		ruskinUsage__c.setVersion__c(ruskinUsage.getVersion());
	}

	public RuskinUsage__c getRuskinUsage(RuskinUsage ruskinUsage)
	{
		RuskinUsage__c ruskinUsage__c = new RuskinUsage__c();
		// The name is the current time as Date.toString() text, not the event's own timestamp.
		ruskinUsage__c.setName(new Date().toString());
		// Set before the switch, so even the default branch returns a record with its name and
		// record type filled.
		ruskinUsage__c.setRecordTypeId(SalesforceManager.getRuskinUsageRecordTypeIds().get(ruskinUsage.getRuskinUsageEnum().getTable()));
		
		// Each cast relies on the enum matching the event's concrete class; a mismatch throws
		// ClassCastException.
		switch (ruskinUsage.getRuskinUsageEnum())
		{
			case HARDWARE:
				return convertRuskinUsage((HardwareRuskinUsage) ruskinUsage, ruskinUsage__c);
			case LOCATION:
				return convertRuskinUsage((IPLocationRuskinUsage) ruskinUsage, ruskinUsage__c);
			case SESSION:
				return convertRuskinUsage((SessionRuskinUsage) ruskinUsage, ruskinUsage__c);
			case SIMULATION:
				return convertRuskinUsage((SimulateRuskinUsage) ruskinUsage, ruskinUsage__c);
			case DATASET:
				return convertRuskinUsage((DatasetRuskinUsage)ruskinUsage, ruskinUsage__c);
			default:
				return ruskinUsage__c;
		}
	}

	private boolean isOfflineIP(String publicIP)
	{
		return "0.0.0.0".equals(publicIP);
	}
	
	/**
	 * Returns the parsed value, or 0.0 after logging when the text is null or malformed. For
	 * example, "45.5" gives 45.5, while "45,5" throws NumberFormatException inside and gives 0.0.
	 * A stored 0 therefore cannot be told apart from a real zero coordinate.
	 */
	private double parseCoordinate(String coordinate, String measurement)
	{
		if (coordinate != null)
		{
			try
			{
				return Double.parseDouble(coordinate);
			}
			catch (NumberFormatException nfe)
			{
				LOG.error(String.format("Error setting %s, using 0 (%s)", measurement, nfe.getMessage()));
			}
		}
		else
		{
			LOG.error(String.format("Error setting %s, using 0 (no %s found)", measurement, measurement.toLowerCase()));
		}
		return 0.0;
	}
	
	private String parseMacAddress(String macAddress)
	{
		// Null, empty or the literal 010000000000 fall back to RuskinUsageUtils.getMacAddress();
		// any other value passes through unchanged.
		if (StringUtilities.isNullOrEmpty(macAddress)
				|| macAddress.equals("010000000000"))
		{
			return RuskinUsageUtils.getMacAddress();
		}
		else
		{
			return macAddress;
		}
	}
	
	/**
	 * Copies address and place fields straight from the event; only the coordinates, which are
	 * held as text, are parsed.
	 */
	private void populateLocationDetailsFromEvent(RuskinUsage ruskinUsage, RuskinUsage__c ruskinUsage__c)
	{
		ruskinUsage__c.setPrivate_IP__c(ruskinUsage.getPrivateIP());
		ruskinUsage__c.setPublic_IP__c(ruskinUsage.getPublicIP());
		
		ruskinUsage__c.setCity__c(ruskinUsage.getCity());
		ruskinUsage__c.setState__c(ruskinUsage.getStateRegion());
		ruskinUsage__c.setCountry__c(ruskinUsage.getCountry());
		
		setLatitude(ruskinUsage__c, ruskinUsage.getLatitude());
		setLongitude(ruskinUsage__c, ruskinUsage.getLongitude());
	}
	
	/**
	 * Ignores the event and takes every value from RuskinUsageUtils.getIPDetails() at conversion
	 * time, setting coordinates without parsing.
	 */
	private void populateOfflineIPDetails(RuskinUsage__c ruskinUsage__c)
	{
		IPDetails ipDetails = RuskinUsageUtils.getIPDetails();
		ruskinUsage__c.setPrivate_IP__c(ipDetails.getPrivateIP());
		ruskinUsage__c.setPublic_IP__c(ipDetails.getPublicIP());
		
		ruskinUsage__c.setCity__c(ipDetails.getCity());
		ruskinUsage__c.setState__c(ipDetails.getRegion());
		ruskinUsage__c.setCountry__c(ipDetails.getCountry());
		
		ruskinUsage__c.setLatitude__c(ipDetails.getLatitude());
		ruskinUsage__c.setLongitude__c(ipDetails.getLongitude());
	}
	
	/**
	 * The label names the field in parseCoordinate's log messages.
	 */
	private void setLatitude(RuskinUsage__c ruskinUsage__c, String latitude)
	{
		ruskinUsage__c.setLatitude__c(parseCoordinate(latitude, "Latitude"));
	}
	
	private void setLongitude(RuskinUsage__c ruskinUsage__c, String longitude)
	{
		ruskinUsage__c.setLongitude__c(parseCoordinate(longitude, "Longitude"));
	}
}
