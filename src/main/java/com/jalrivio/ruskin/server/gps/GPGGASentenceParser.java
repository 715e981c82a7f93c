package com.jalrivio.ruskin.server.gps;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A parser that can decode NMEA GPS position sentences that are in the format $GPGGA.
 */
public class GPGGASentenceParser {

    private static final DecimalFormat SIX_DECIMALS = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
	private static int id = 1;
	
    /**
     * Converts an NMEA GPS latitude/longitude string of DDDMM.MMMM (Degrees Minutes Seconds) to a decimal number.
     *
     * @param degreesMinutesSeconds The NMEA GPS latitude/longitude string.
     * @return The NMEA GPS latitude/longitude string as a decimal number.
     */
   
    public static double convertDegMinSecToDegrees(String degreesMinutesSeconds)
    {
    	int decIndex = degreesMinutesSeconds.indexOf(".");
    	// Everything before the last two digits ahead of the decimal point is whole degrees;
    	// "4520.955042" gives 45 degrees and "20.955042" minutes. Input with no '.' makes indexOf
    	// return -1 and the substring call throws.
    	double degrees = Double.parseDouble(degreesMinutesSeconds.substring(0, decIndex -2));
    	String minutesSeconds = degreesMinutesSeconds.substring(decIndex -2);
    	Double minSec = Double.valueOf(minutesSeconds);
    	int minutes = minSec.intValue();
    	// The fractional minutes become seconds and are folded back in; 20.955042 minutes gives 45
    	// + 20/60 + 57.30252/3600, about 45.349251.
    	double seconds = (minSec - minutes) * 60;
    	double totalDegrees = degrees + (minutes / 60.0) + (seconds / 3600.0);
    	return sixDecimal(totalDegrees);
    }
    
    private static double sixDecimal(double d)
    {
    	// Rounds by formatting to at most six decimals with Locale.ROOT so the decimal separator
    	// is always '.' and parses back.
    	return Double.parseDouble(SIX_DECIMALS.format(d));
    }
    
    /**
     * Processes the $GPGGA NMEA Global Positioning System Fix Data message.
     *
     * @param sentence NMEA $GPGGA NMEA Global Positioning System Fix Data message as a string.
     * @return A {@link GpsRegion} DTO representing the message or null if the parser failed or the sentence contained invalid data.
     */
    public static GpsRegion parseData(String sentence)
    {
        try
        {
        	String [] parts = sentence.split(",");
        	// Thirteen fields are required, and an empty latitude field means there is no fix.
        	if (parts.length < 13 || parts[2].length() == 0) {
        		throw new IllegalArgumentException("Invalid GPGGA string: " + sentence);
        	}
        	long timestamp = parseTime(parts[1]);
        	double latitide = convertDegMinSecToDegrees(parts[2]);
        	// Only an exact "S" or "W" flips the sign; any other hemisphere text leaves the value
        	// positive.
        	if (parts[3].equals("S")) {
        		latitide *= -1;
        	}
        	double longitude = convertDegMinSecToDegrees(parts[4]);
        	if (parts[5].equals("W")) {
        		longitude *= -1;
        	}
        	
        	// The shared static counter is incremented without synchronization, so ids are unique
        	// only while one thread parses at a time.
        	return new GpsRegion(id++, "GPGGA", timestamp, timestamp, "GPS fix", null, latitide, longitude);
        	
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static long parseTime(String time)
    {
        // The time of day is added to the start of the current day, so the date is the parsing
        // day, not the fix day.
        // NMEA writes it hhmmss.sss, and parseDuration takes the packed form only without the fraction.
        int dot = time.indexOf('.');
        long fraction = dot < 0 ? 0 : Math.round(Double.parseDouble(time.substring(dot)) * 1000);
        return TimeUtils.getStartOfDay() + TimeUtils.parseDuration(dot < 0 ? time : time.substring(0, dot)) + fraction;
    }
}
