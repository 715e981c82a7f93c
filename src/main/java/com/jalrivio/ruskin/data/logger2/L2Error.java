/*
 * Catalogues logger data errors and errors raised by the application itself. Each entry has a
 * numeric code, a message from Messages and an annotation abbreviation. Three static maps, filled
 * once when the class loads, index the constants by code, by message and by abbreviation. get
 * resolves text against messages first and abbreviations second. getForHex takes the code from
 * bits 16–23 of a packed word, getForInt looks the code up directly, and both fall back to
 * RUSKIN_UNKNOWN.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The application-raised codes are all above 0xFF, so getForHex, which masks to eight bits, can
 * only return RUSKIN_UNKNOWN among them, and only as its fallback. getForInt reaches all of them.
 */
public enum L2Error
{

	/* Errors raised by Ruskin itself */
	RUSKIN_UNKNOWN				  (0xFFFF, Messages.L2_ERROR_RUSKIN_UNKNOWN, 			"RSKERR-1"),
	RUSKIN_OUT_OF_RANGE			  (0xFFFE, Messages.L2_ERROR_RUSKIN_OUT_OF_RANGE,		"RSKERR-2"),
	CHANNEL_NOT_CALIBRATED		  (0xFFFD, Messages.L2_ERROR_CHANNEL_NOT_CALIBRATED,		"RSKERR-3"),
	DATA_NAN					  (0xFFFC, Messages.L2_ERROR_DATA_NAN,					"RSKERR-4"),
	RUSKIN_COMPUTE_ERROR		  (0xFF0E, Messages.L2_ERROR_RUSKIN_COMPUTE_ERROR,		"RSKERR-5"),

	/* Hex Value, 	Ref L2 Dictionary 			Annotation text											*/
	DATA_ERROR_CATCH_ALL		  (      0, Messages.L2_ERROR_DATA_ERROR_CATCH_ALL,  		 "DATAERR-0"),
	DATA_ERROR_EOC			      (      1, Messages.L2_ERROR_DATA_ERROR_EOC,             "DATAERR-1"),
	DATA_ERROR_DMY    		      (      2, Messages.L2_ERROR_DATA_ERROR_DMY,             "DATAERR-2"),
	DATA_ERROR_MODULE_ADDR        (      3, Messages.L2_ERROR_DATA_ERROR_MODULE_ADDR,     "DATAERR-3"),
	DATA_ERROR_OVERFLOW           (      4, Messages.L2_ERROR_DATA_ERROR_OVERFLOW,        "DATAERR-4"),
	DATA_ERROR_BUS_BUSY           (      5, Messages.L2_ERROR_DATA_ERROR_BUS_BUSY,        "DATAERR-5"),
	DATA_ERROR_TX_FAIL            (      6, Messages.L2_ERROR_DATA_ERROR_TX_FAIL,         "DATAERR-6"),
	DATA_ERROR_RX_TIMEOUT         (      7, Messages.L2_ERROR_DATA_ERROR_RX_TIMEOUT,      "DATAERR-7"),
	DATA_ERROR_PARSING            (      8, Messages.L2_ERROR_DATA_ERROR_PARSING,         "DATAERR-8"),
	DATA_ERROR_NO_SAMPLE          (      9, Messages.L2_ERROR_DATA_ERROR_NO_SAMPLE,       "DATAERR-9"),
	DATA_ERROR_IN_PROGRESS        (     10, Messages.L2_ERROR_DATA_ERROR_IN_PROGRESS,     "DATAERR-10"),
	DATA_ERROR_FAILED             (     11, Messages.L2_ERROR_DATA_ERROR_FAILED,          "DATAERR-11"),
	DATA_ERROR_AVERAGE            (     12, Messages.L2_ERROR_DATA_ERROR_AVERAGE,         "DATAERR-12"),
	DATA_ERROR_REPLY_SHORT        (     13, Messages.L2_ERROR_DATA_ERROR_REPLY_SHORT,     "DATAERR-13"),
	DATA_ERROR_COMPUTE            (     14, Messages.L2_ERROR_DATA_ERROR_COMPUTE,         "DATAERR-14"),
	DATA_ERROR_HIGHPWRCONS        (     15, Messages.L2_ERROR_DATA_ERROR_HIGHPWRCONS,     "DATAERR-15"),
	DATA_ERROR_OUTOFRANGE         (     16, Messages.L2_ERROR_DATA_ERROR_OUTOFRANGE,      "DATAERR-16"),
	DATA_ERROR_UNDERRANGE         (     17, Messages.L2_ERROR_DATA_ERROR_UNDERRANGE,      "DATAERR-17"),
	DATA_ERROR_OVERRANGE          (     18, Messages.L2_ERROR_DATA_ERROR_OVERRANGE,       "DATAERR-18"),
	DATA_ERROR_SENSOR_TIMEOUT     (     19, Messages.L2_ERROR_DATA_ERROR_SENSOR_TIMEOUT,  "DATAERR-19"),
	DATA_ERROR_SENSOR_PARSING     (     20, Messages.L2_ERROR_DATA_ERROR_SENSOR_PARSING,  "DATAERR-20"),
	DATA_ERROR_UNCALIBRATED       (     21, Messages.L2_ERROR_DATA_ERROR_UNCALIBRATED,    "DATAERR-21"),
	DATA_ERROR_BAD_VALUE          (     22, Messages.L2_ERROR_DATA_ERROR_BAD_VALUE,       "DATAERR-22");


	/**
	 * HashMap.put overwrites on a duplicate key, so if two constants shared a message text or an
	 * abbreviation, the later one would win that lookup.
	 */
	private static final Map<Integer,L2Error> hexLookup = new HashMap<Integer,L2Error>();
	private static final Map<String,L2Error> nameLookup = new HashMap<String,L2Error>();
	private static final Map<String,L2Error> abbrvLookup = new HashMap<String,L2Error>();
	/**
	 * The maps are filled here, not in the constructor, because enum constants are built before
	 * the static maps exist, so the constructor would see them as null.
	 */
	static
	{
		for(final L2Error s : EnumSet.allOf(L2Error.class))
		{
			hexLookup.put(s.getHexValue(), s);
			nameLookup.put(s.getName(), s);
			abbrvLookup.put(s.getAbbreviation(), s);
		}
	}
	/**
	 * Message text takes priority over abbreviation; a string matching neither returns null.
	 */
	public static L2Error get(final String nameOrAbbrv)
	{
		if(nameLookup.containsKey(nameOrAbbrv))
			return nameLookup.get(nameOrAbbrv);
		else
			return abbrvLookup.get(nameOrAbbrv);
	}
	public static L2Error getForHex(final int hv)
	{
		// Example: hv 0x00070000 gives (hv >> 16) & 0xFF = 7, which is DATA_ERROR_RX_TIMEOUT;
		// 0x12340000 gives 0x34 = 52, which has no entry and yields RUSKIN_UNKNOWN.
		final L2Error event = hexLookup.get((hv >> 16) & 0xFF);
		if(event==null)
			return L2Error.RUSKIN_UNKNOWN;
		else
			return event;
	}
	public static L2Error getForInt(final int i)
	{
		// No shifting or masking, so 0xFFFD maps straight to CHANNEL_NOT_CALIBRATED.
		final L2Error event = hexLookup.get(i);
		if(event==null)
			return L2Error.RUSKIN_UNKNOWN;
		else
			return event;
	}

	private final Integer	hexvalue;
	private final String	name;
	private final String	abbrv;

	private L2Error(final Integer hexvalue, final String name, final String abbrv)
	{
		this.hexvalue = hexvalue;
		this.name = name;
		this.abbrv = abbrv;
	}

	public String getAbbreviation()
	{
		return abbrv;
	}

	/**
	 * The annotation text is the same string as the abbreviation.
	 */
	public String getAnnotationText()
	{
		return abbrv;
	}

	public Integer getHexValue()
	{
		return hexvalue;
	}

	public String getName()
	{
		return name;
	}
}
