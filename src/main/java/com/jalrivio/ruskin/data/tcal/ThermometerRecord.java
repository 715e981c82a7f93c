/*
 * Immutable description of one networked thermometer: id, name, serial number, IP address, port,
 * channel and active flag, all fixed at construction. getEmptyRecord supplies a placeholder with
 * -1 numbers, empty strings and inactive state.
 */
package com.jalrivio.ruskin.data.tcal;

public class ThermometerRecord {
	
	public static ThermometerRecord getEmptyRecord() {
		return new ThermometerRecord();
	}

	private final int id;
	
	private final int channel;
	
	private final String ip;
	
	private final String name;
	
	private final int port;
	
	private final boolean isActive; 
	
	private final String serialNumber;
	
	public ThermometerRecord(final int id, final String name, final String serialNumber, final String ip, final int port, final int channel, final boolean isActive) {
		this.id = id;
		this.name = name;
		this.ip = ip;
		this.port = port; 
		this.channel = channel;
		this.isActive = isActive;
		this.serialNumber = serialNumber;
	}
	
	/**
	 * Private, so the placeholder can only be obtained through getEmptyRecord.
	 */
	private ThermometerRecord() {
		this.id = -1;
		this.name = "";
		this.ip = "";
		this.port = -1; 
		this.channel = -1;
		this.isActive = false;
		this.serialNumber = "";
	}
	
	public int getChannel() {
		return channel;
	}

	public int getId() {
		return id;
	}

	/**
	 * Joins ip and port as "ip:port"; the empty record yields ":-1".
	 */
	public String getIdentifier() {
		return String.format("%s:%d", ip, port);
	}
	
	public String getIp() {
		return ip;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getSerialNumber() {
		return this.serialNumber;
	}
	
	public boolean isActive() {
		return this.isActive;
	}
}
