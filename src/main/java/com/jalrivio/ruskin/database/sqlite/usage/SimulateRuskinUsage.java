/*
 * Records a simulation usage event: up to five channel names plus fast, tides and waves flags,
 * with the usage type set to SIMULATION by both constructors. Channel arrays are copied on the way
 * in and on the way out.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import java.util.Arrays;

/**
 * Class that extends the RuskinUsage and represents a SimulateUsageEvent.
 *
 */
public class SimulateRuskinUsage extends RuskinUsage {
	/**
	 * Starts as five nulls; the full constructor replaces it with a copy of whatever length it is
	 * given.
	 */
	private String[] channels = new String[5];
	private boolean hasFast;
	private boolean hasTides;
	private boolean hasWaves;
	
	public SimulateRuskinUsage() {
		this.ruskinUsageEnum = RuskinUsageEnum.SIMULATION;
	}
	
	public SimulateRuskinUsage(String[] channels, boolean hasFast, boolean hasTides, boolean hasWaves) {
		this.ruskinUsageEnum = RuskinUsageEnum.SIMULATION;
		this.channels = Arrays.copyOf(channels, channels.length);
		this.hasFast = hasFast;
		this.hasTides = hasTides;
		this.hasWaves = hasWaves;
	}
	
	public String getChannel1() {
		// Each getChannelN checks the length first, so a shorter array yields null for the missing
		// positions instead of throwing.
		if (this.channels.length > 0 ) {
			return this.channels[0];
		}
		return null;
	}

	public String getChannel2() {
		if (this.channels.length > 1 ) {
			return this.channels[1];
		}
		return null;
	}
	
	public String getChannel3() {
		if (this.channels.length > 2 ) {
			return this.channels[2];
		}
		return null;
	}
	
	public String getChannel4() {
		if (this.channels.length > 3 ) {
			return this.channels[3];
		}
		return null;
	}

	public String getChannel5() {
		if (this.channels.length > 4 ) {
			return this.channels[4];
		}
		return null;
	}
	
	public String[] getChannels() {
		return Arrays.copyOf(channels, channels.length);
	}
	
	public boolean getHasFast() {
		return hasFast;
	}

	public boolean getHasTides() {
		return hasTides;
	}
	
	public boolean getHasWaves() {
		return hasWaves;
	}

	protected void setChannel1(String s) {
		// The setters do no length check, so on an array shorter than five the higher setters
		// throw ArrayIndexOutOfBoundsException.
		this.channels[0] = s;
	}
	
	protected void setChannel2(String s) {
		this.channels[1] = s;
	}
	
	protected void setChannel3(String s) {
		this.channels[2] = s;
	}
	
	protected void setChannel4(String s) {
		this.channels[3] = s;
	}

	protected void setChannel5(String s) {
		this.channels[4] = s;
	}
}
