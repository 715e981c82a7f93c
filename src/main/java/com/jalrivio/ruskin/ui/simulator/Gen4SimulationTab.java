package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.instruments.Description;

/**
 * A simulation tab that narrows getDescription() to return a Description.
 */
public interface Gen4SimulationTab extends SimulationTab {
	
	/**
	 * Returns a Description instance for the simulated instrument which the user has
	 * configured through this tab.
	 * @return the description of the configured simulated instrument
	 */
	@Override
	public Description getDescription();
	
}
