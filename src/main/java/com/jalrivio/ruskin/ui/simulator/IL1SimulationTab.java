/*
 * Narrows the simulation tab contract so getDescription returns a LoggerDescription.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.instruments.LoggerDescription;

public interface IL1SimulationTab extends SimulationTab {

    @Override
    public LoggerDescription getDescription();

}
