/*
 * Narrows the simulation tab contract so getDescription returns an L2Description.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.logger2.L2Description;

public interface IL2SimulationTab extends SimulationTab {

    @Override
    public L2Description getDescription();

}
