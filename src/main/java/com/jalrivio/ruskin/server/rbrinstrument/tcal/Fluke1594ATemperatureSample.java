/*
 * Parses a four-field comma-separated line into typed values: temperature, unit letter, channel
 * and quoted timestamp. isValid records whether parsing succeeded. Only the field count and the
 * number formats are checked; an unrecognized unit letter becomes UNKNOWN instead of failing.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.TimeUtils;

import org.apache.log4j.Logger;

public class Fluke1594ATemperatureSample {

	public enum TemperatureUnit {
		CELSIUS("C"), FAHRENHEIT("F"), KELVIN("K"), UNKNOWN("");

		/**
		 * Linear, case-sensitive match: "C" gives CELSIUS, while "c" or null fall through to
		 * UNKNOWN, and an empty string matches UNKNOWN itself.
		 */
		public static TemperatureUnit getUnits(String unitCharacter) {
			for (TemperatureUnit unit : values()) {
				if (unit.getUnitCharacter().equals(unitCharacter)) {
					return unit;
				}
			}
			return UNKNOWN;
		}

		String unitCharacter;

		private TemperatureUnit(String unitCharacter) {
			this.unitCharacter = unitCharacter;
		}

		public String getUnitCharacter() {
			return unitCharacter;
		}
	}

	private static final Logger LOG = Logger.getLogger(Fluke1594ATemperatureSample.class);
	final static String pattern = "yyyy-MM-dd HH:mm:ss";
	private int channel;
	private boolean isValid = false;

	private Double temperature;
	private TemperatureUnit unit;
	private Long date;

	public Fluke1594ATemperatureSample(String input) {
		isValid = parseInput(input);
	}

	public int getChannel() {
		return channel;
	}

	public Long getDate() {
		return date;
	}

	public Double getTemperature() {
		return temperature;
	}

	public TemperatureUnit getUnit() {
		return unit;
	}

	public boolean isValid() {
		return isValid;
	}

	private long parseDate(String date) {
		// Double quotes are stripped first so that a quoted timestamp matches the pattern.
		return TimeUtils.parseInstantFromPattern(pattern, date.replace("\"", ""));
	}

	private boolean parseInput(String input) {
		String[] parts = input.split(",");
		if (parts.length != 4) {
			return false;
		}
		// Fields are assigned in order, so after a number failure the earlier ones keep their
		// parsed values while isValid becomes false.
		try {
			temperature = Double.parseDouble(parts[0]);
			unit = TemperatureUnit.getUnits(parts[1]);
			channel = Integer.parseInt(parts[2]);
			date = parseDate(parts[3]);
		} catch (NumberFormatException e) {
			LOG.error(e.getMessage());
			return false;
		}

		return true;
	}

}
