/*
 * Parses one comma-separated fetch reply that has four fields: temperature, units, channel and
 * time, in ResponseStructure order. The constructor validates first. It fills the fields only when
 * the reply has exactly four parts, a numeric temperature and a channel equal to the requested
 * one. Otherwise isValid stays false and temperature stays null.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import org.apache.log4j.Logger;

public class Fluke1594AFetchData {
	/**
	 * The declared order gives each field's index in the split reply, so reordering the constants
	 * changes the parse.
	 */
	private enum ResponseStructure {
		TEMPERATURE, UNITS, CHANNEL, TIME
	}

	private static final Logger LOG = Logger.getLogger(Fluke1594AFetchData.class);
	private Double temperature;
	private String units;
	private Integer channel;
	private String timeStamp;
	private boolean isValid = false;

	public Fluke1594AFetchData(Integer channel, String response) {
		this.channel = channel;
		parseResponse(response);
	}

	/**
	 * @return the channel
	 */
	public Integer getChannel() {
		return channel;
	}

	private Integer getChannel(String[] parts) throws NumberFormatException {
		return Integer.parseInt(parts[ResponseStructure.CHANNEL.ordinal()]);
	}

	/**
	 * @return the temperature
	 */
	public Double getTemperature() {
		return temperature;
	}

	private Double getTemperature(String[] parts) throws NumberFormatException {
		return Double.parseDouble(parts[ResponseStructure.TEMPERATURE.ordinal()]);
	}

	private String getTimeStamp(String[] parts) throws NumberFormatException {
		return parts[ResponseStructure.TIME.ordinal()];
	}

	private String getUnits(String[] parts) throws NumberFormatException {
		return parts[ResponseStructure.UNITS.ordinal()];
	}

	public boolean isValid() {
		return isValid;
	}

	private void parseResponse(String response) {
		// split drops trailing empty strings, so a reply that ends in a comma has three parts and
		// fails validation.
		String[] parts = response.split(",");
		if (!validate(channel, parts)) {
			return;
		}
		temperature = getTemperature(parts);
		units = getUnits(parts);
		channel = getChannel(parts);
		timeStamp = getTimeStamp(parts);
	}

	private boolean validate(Integer channel, String[] parts) {
		isValid = false;
		if (parts.length != ResponseStructure.values().length) {
			return isValid;
		}
		try {
			getTemperature(parts);
			isValid = channel.equals(Integer.parseInt(parts[ResponseStructure.CHANNEL.ordinal()]));
		} catch (NumberFormatException e) {
			LOG.error(e.getMessage());
		}
		return isValid;
	}
}
