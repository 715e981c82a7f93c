package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.instruments.LoggerDescription;

/**
 * Represents simulation instruments for supported instruments of class L1 and subclasses.
 * This interface is used to configure the associated simulation instrument.
 */
public interface IL1SimulationTab {

	/**
	 * Reports whether this instrument's tab is the one currently selected in its folder.
	 */
	boolean isSelected();

	/**
	 * Returns the {@link LoggerDescription} of the simulation instrument.
	 * 
	 * @return the {@link LoggerDescription} of the simulation instrument
	 */
	LoggerDescription getDescription();

	/**
	 * Responsible for drawing the configuration panel of the associated simulated instrument.
	 */
	void fillTab();

	/**
	 * Returns the error message corresponding to an internal problem.
	 * 
	 * @return the error message corresponding to an internal problem
	 */
	default String getErrorMessage() {
		// A null result means no internal problem has been recorded.
		return null;
	}
	
	/**
	 * Returns the message to be displayed as header when the corresponding tab is focused.
	 * 
	 * @return the message to be displayed as header when the corresponding tab is focused
	 */
	default String getTitleMessage() {
		// An empty string puts an empty header when the tab gets focus.
		return "";
	}

}
