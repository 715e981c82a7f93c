package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.common.TimeUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Clock {
	private String dateTime;
	private String offsetFromUtc;
	
	/**
	 * 
	 * 	@param dateTime Time in string format.
	 */
	public Clock(String dateTime, String offsetFromUtc) {
		this.dateTime = dateTime;
		this.offsetFromUtc = offsetFromUtc;
	}
	
	/**
	 * Creates a copy of the Clock
	 */
	public Clock(Clock other) {
		// Throws NullPointerException if other is null.
		this.dateTime = other.dateTime;
		this.offsetFromUtc = other.offsetFromUtc;
	}

	/**
	 * @return this Time as String in format "yyyyMMddHHmmss"
	 */
	public String getDateTime() {
		return this.dateTime;
	}
	
	/**
	 * 
	 * @return The offset value from UTC
	 */
	public String getOffsetFromUtc() {
		return this.offsetFromUtc;
	}
	
	/**
	 * @return this Time in milliseconds
	 */
	public long getDateTimeMillis() {
		// Fails in the parser if dateTime is null or not in yyyyMMddHHmmss form.
		return TimeUtils.parseInstantFromPattern("yyyyMMddHHmmss", this.dateTime);
	}
	
	/**
	 * Sets the Time.
	 * 
	 * @param dateTime The date String in the format "yyyyMMddHHmmss"
	 */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	
	/**
	 * Sets the Time.
	 * @param datetime Date as millis
	 */
	public void setDateTime(long datetime) {
		// Stores the time in the same yyyyMMddHHmmss form that getDateTimeMillis parses back.
		this.dateTime = TimeUtils.formatInstant("yyyyMMddHHmmss", datetime);
	}
	
	public void setOffsetFromUtc(String offsetFromUtc) {
		this.offsetFromUtc = offsetFromUtc;
	}
	
	/**
	 * Returns a map containing all the settings. Only non-null values are included in the map.
	 */
	public Map<String, String> toMap() {
		// Keys are kept in insertion order, with datetime always before offsetfromutc.
		final Map<String, String> map = new LinkedHashMap<>();
		
		if (this.getDateTime()!=null) {
			map.put("datetime", this.getDateTime());
		}
		if (this.getOffsetFromUtc()!=null) {
			map.put("offsetfromutc", this.getOffsetFromUtc());
		}
		
		return map;
	}
}
