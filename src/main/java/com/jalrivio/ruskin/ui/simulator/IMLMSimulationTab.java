/*
 * Narrows the simulation tab contract so getDescription returns an HEMDescription.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.mlm.HEMDescription;

public interface IMLMSimulationTab extends SimulationTab {

    @Override
    public HEMDescription getDescription();

}
