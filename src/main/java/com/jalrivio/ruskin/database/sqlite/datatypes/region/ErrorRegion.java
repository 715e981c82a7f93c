/*
 * Marks a sample and channel where the data holds an error code, and keeps that code as an
 * ErrorType. The nested enum maps each code to a full name and a short label. It builds three
 * static lookups when the class loads: by integer code, by name, and by abbreviation. Instances
 * default to RUSKIN_UNKNOWN, with sample and channel indexes of -1 until set.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ErrorRegion extends Region {

	public enum ErrorType {
		// @formatter:off
		
		RUSKIN_UNKNOWN(0xFFFF, "NOT A VALID ERROR CODE", "ERROR ??"),
		RUSKIN_OUT_OF_RANGE(0xFFFE, "DATA OUT OF RANGE", "OUT OF RANGE"),
		CHANNEL_NOT_CALIBRATED(0xFFFD, "NOT A VALID ERROR CODE", "NOT CALIBRATED"),
		DATA_NAN(0xFFFC, "NOT A NUMBER (NaN)", "NaN"),
		RUSKIN_COMPUTE_ERROR(0xFF0E, "UNABLE TO COMPUTE", "UNABLE TO COMPUTE"),
		
		DATA_ERROR_CATCH_ALL(0x00, "UNKNOWN ERROR", "ERROR 00"),
		DATA_ERROR_EOC(0x01, "EOC ERROR", "ERROR 01"),
		DATA_ERROR_DMY(0x02, "DMY ERROR", "ERROR 02"),
		DATA_ERROR_MODULE_ADDR(0x03, "INVALID ADDRESS", "ERROR 03"),
		DATA_ERROR_OVERFLOW(0x04, "TOO MUCH DATA FOR FE", "ERROR 04"),
		DATA_ERROR_BUS_BUSY(0x05, "INTERNAL BUS ACCESS", "ERROR 05"),
		DATA_ERROR_TX_FAIL(0x06, "TX COMMAND TIMEOUT", "ERROR 06"),
		DATA_ERROR_RX_TIMEOUT(0x07, "RX COMMAND TIMEOUT", "ERROR 07"),
		DATA_ERROR_PARSING(0x08, "RESPONSE INTERPRETATION", "ERROR 08"),
		DATA_ERROR_NO_SAMPLE(0x09, "SAMPLE NOT STARTED", "ERROR 09"),
		DATA_ERROR_IN_PROGRESS(0x0A, "AQUISITION IN PROCESS", "ERROR 10"),
		DATA_ERROR_FAILED(0x0B, "SAMPLE FAILED", "ERROR 11"),
		DATA_ERROR_AVERAGE(0x0C, "AVG COMPUTATION ERROR", "ERROR 12"),
		DATA_ERROR_REPLY_SHORT(0x0D, "REPLY TOO SHORT", "ERROR 13"),
		DATA_ERROR_COMPUTE(0x0E, "UNABLE TO COMPUTE", "ERROR 14"),
		
		DATA_ERROR_HIGHPWRCONS(0x0F, "HIGH POWER CONSUMPTION", "ERROR 15"),
		DATA_ERROR_OUTOFRANGE(0x10, "OUT OF RANGE", "ERROR 16"),
		DATA_ERROR_UNDERRANGE(0x11, "BELOW MINIMUMN LEVEL", "ERROR 17"),
		DATA_ERROR_OVERRANGE(0x12, "ABOVE MAXIMUM LEVEL", "ERROR 18"),
		DATA_ERROR_SENSOR_TIMEOUT(0x13, "SENSOR TIMEOUT", "ERROR 19"),
		DATA_ERROR_SENSOR_PARSING(0x14, "SENSOR PARSING", "ERROR 20");
		
		// @formatter:on

		public static ErrorType get(String name) {
			// Looks up by full name first and falls back to the abbreviation, returning null when
			// neither matches; e.g. "OUT OF RANGE" is a name of DATA_ERROR_OUTOFRANGE, so it wins
			// over RUSKIN_OUT_OF_RANGE's abbreviation.
			if (nameLookup.containsKey(name)) {
				return nameLookup.get(name);
			}

			return abbrvLookup.get(name);
		}

		public static ErrorType getForHex(int value) {
			// Takes the code from bits 16 to 23 of the packed value, e.g. 0x00120000 gives 0x12,
			// DATA_ERROR_OVERRANGE; results are at most 0xFF, and unmatched codes give
			// RUSKIN_UNKNOWN.
			ErrorType event = hexLookup.get((value >> 16) & 0xFF);

			if (event == null) {
				return RUSKIN_UNKNOWN;
			}

			return event;
		}

		public static ErrorType getForInt(int value) {
			// Matches the whole integer against the codes, so 0xFFFE gives RUSKIN_OUT_OF_RANGE,
			// and unknown values give RUSKIN_UNKNOWN.
			ErrorType event = hexLookup.get(value);

			if (event == null) {
				return RUSKIN_UNKNOWN;
			}

			return event;
		}

		/**
		 * Filled in declaration order by the static block, so the later constant wins a shared
		 * key, e.g. name "UNABLE TO COMPUTE" maps to DATA_ERROR_COMPUTE.
		 */
		private static final Map<Integer, ErrorType> hexLookup = new HashMap<Integer, ErrorType>();
		private static final Map<String, ErrorType> nameLookup = new HashMap<String, ErrorType>();
		private static final Map<String, ErrorType> abbrvLookup = new HashMap<String, ErrorType>();

		static {
			for (ErrorType e : EnumSet.allOf(ErrorType.class)) {
				hexLookup.put(e.getHexValue(), e);
				nameLookup.put(e.getName(), e);
				abbrvLookup.put(e.getAbbreviation(), e);
			}
		}

		private final Integer hexvalue;

		private final String name;

		private final String abbrv;

		ErrorType(Integer hexvalue, String name, String abbrv) {
			this.hexvalue = hexvalue;
			this.name = name;
			this.abbrv = abbrv;
		}

		public String getAbbreviation() {
			return abbrv;
		}

		/**
		 * Returns the same short label as getAbbreviation.
		 */
		public String getAnnotationText() {
			return abbrv;
		}

		public Integer getHexValue() {
			return hexvalue;
		}

		public String getName() {
			return name;
		}

	}

	private ErrorType errorType = ErrorType.RUSKIN_UNKNOWN;

	/**
	 * -1 means not yet set, for both index fields.
	 */
	private int sampleIndex = -1;

	private int channelIndex = -1;

	public ErrorRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.ERROR);
	}

	public final int getChannelIndex() {
		return this.channelIndex;
	}

	public final ErrorType getErrorType() {
		return this.errorType;
	}

	public final int getSampleIndex() {
		return this.sampleIndex;
	}

	public final void setChannelIndex(int value) {
		this.channelIndex = value;
	}

	public final void setErrorType(ErrorType value) {
		this.errorType = value;
	}

	public final void setSampleIndex(int value) {
		this.sampleIndex = value;
	}

}
