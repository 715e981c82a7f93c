package com.jalrivio.ruskin.ui.views.navigator.model.refactor.node;

/**
 * DATASET
... SERIAL NUMBER
... DATE
... TIME
*/

public class NodeDataset {
	
	/**
	 * Fields default to empty strings and zero, so a bare instance never holds null text.
	 */
	public String serialNumber = "";
	public String date = "";
	public String time = "";
	
	public String operation = "";
	/**
	 * totalWork and worked describe progress of the current operation; zero means none.
	 */
	public int totalWork = 0;
	public int worked = 0;

	
	/**
	 * Get the date.
	 * @return The date.
	 */
	final public String getDate() {
		
		return date;
	}
	
	/**
	 * Get the serial number.
	 * @return The serial number.
	 */
	final public String getSerialNumber() {
		
		return serialNumber;
	}
	
	/**
	 * Get the time.
	 * @return The time.
	 */
	final public String getTime() {
		
		return time;
	}
}
