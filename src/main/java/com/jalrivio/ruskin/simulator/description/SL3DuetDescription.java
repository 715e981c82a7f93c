/*
 * Simulates a Duet-model SL3 logger, which returns a longer settings list whenever any channel is
 * an ODO concentration channel.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.Arrays;
import java.util.List;

public class SL3DuetDescription extends SL3Description {

    /**
     * Matches the base list with "salinity" added after "pressure".
     */
    private static List<String> duetTODOSettings = Arrays.asList(
            "fetchpoweroffdelay", "sensorpoweralwayson", "temperature", "atmosphere",
            "pressure", "salinity", "density", "altitude", "castdetection", "inputtimeout");

    public SL3DuetDescription(List<List<L2ChannelKeyEnum>> modules) {
        super(modules);
        // Replaces the Solo 3 model that the parent's initialize() set.
        setModel(Model.RBRDUET3);
    }

    @Override
    protected List<String> getDefaultInstrumentSettings() {
        if (isTODO()) {
            return duetTODOSettings;
        }
        return super.getDefaultInstrumentSettings();
    }

    private boolean isTODO() {
        // Checks the channels that already exist, so the result depends on the current channel
        // list and not on the constructor arguments.
        return getChannelsAsList().stream().anyMatch(c -> c.isODOConcentrationChannel());
    }

}
