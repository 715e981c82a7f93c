package com.jalrivio.ruskin.data.gen4;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The simulation settings of a Gen4 instrument (the {@code simulation} command): its state ("on"
 * or "off"), the simulated sampling period in milliseconds and the simulated channels. Only the
 * settings that were set are sent by {@link #toMap()}.
 */
public class Simulation {

	private String state;
	/**
	 * Boxed so that null can mean "not set", in which case toMap leaves the period out.
	 */
	private Long period;
	private List<String> channels;

	/**
	 * Settings with nothing set, to be filled with the values to change.
	 */
	public Simulation() {
	}

	public Simulation(String state, long period, List<String> channels) {
		this.state = state;
		this.period = period;
		this.channels = channels;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public void setChannels(List<String> channels) {
		this.channels = channels;
	}

	/**
	 * @return the parameters of the {@code simulation} command for the settings that are set:
	 *         "state", "period" and "channellist" (channels separated by '|')
	 */
	public Map<String, String> toMap() {
		// The LinkedHashMap keeps the order state, period, channellist.
		Map<String, String> map = new LinkedHashMap<>();
		if (state != null) {
			map.put("state", state);
		}
		if (period != null) {
			map.put("period", Long.toString(period));
		}
		if (channels != null) {
			// ["a", "b"] gives "a|b". An empty list is still sent, as an empty value.
			map.put("channellist", String.join("|", channels));
		}
		return map;
	}
}
