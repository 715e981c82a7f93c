package com.jalrivio.ruskin.ui.views.navigator.model.refactor.node;

public class NodeInstrument {

	public String model = "";
	public String serialNumber = "";
	
	public String operation = "";
	/**
	 * worked over totalWork gives the progress fraction returned by getWorked.
	 */
	public int totalWork = 0;
	public int worked = 0;
	
	public boolean active = false;
	public boolean wifi = false;
	public boolean tcpip = false;
	public boolean usb = false;
	public boolean serial = false;
	public boolean streaming = false;
	public boolean fetching = false;
	
	/**
	 * Get the instrument model.
	 * @return The instrument model.
	 */
	final public String getModel() {
		
		return model;
	}

	/**
	 * Get the details of the current operation for the instrument.
	 * @return The instrument operation.
	 */
	final public String getOperation() {
		
		return operation;
	}
	
	/**
	 * Get the serial number of the instrument.
	 * @return The serial number.
	 */
	final public String getSerialNumber() {
		
		return serialNumber;
	}
	
	/**
	 * Get the fraction of work completed for the instrument operation.
	 * @return The fraction of work completed.
	 */
	final public double getWorked() {
		
		// With totalWork at zero this divides in floating point and so returns NaN or infinity,
		// not an exception; 256000 over 1048576 gives about 0.244.
		return ((double)worked) / totalWork;
	}
	
	/**
	 * Returns true if the instrument is active on the system.
	 * @return True if the instrument is active.
	 */
	final public boolean isActive() {
		
		return active;
	}
	
	/**
	 * Returns true if the instrument is connected via RS232.
	 * @return True if connected via RS232.
	 */
	final public boolean isSerial() {
		
		return serial;
	}
	
	/**
	 * Returns true if the instrument is connected via TCP/IP.
	 * @return True if connected via TCP/IP.
	 */
	final public boolean isTcpIp() {
		
		return tcpip;
	}
	
	/**
	 * Returns true if the instrument is connected via USB.
	 * @return True if connected via USB.
	 */
	final public boolean isUsb() {
		
		return usb;
	}
	
	/**
	 * Returns true if the instrument is connected via Wi-Fi.
	 * @return True if connected via Wi-Fi.
	 */
	final public boolean isWifi() {
		
		return wifi;
	}
}
