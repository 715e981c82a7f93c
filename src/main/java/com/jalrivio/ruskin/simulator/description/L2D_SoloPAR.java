/*
 * Adjusts the inherited Solo2 description in two ways. It switches to the MAGIC power scheme when
 * version 3.010 tests older than the current firmware version. It also adds 100 to the first
 * channel's latency and copies the result to the overall latency.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.solo2.PowerScheme;

import java.util.List;

public class L2D_SoloPAR extends Solo2Description
{
    public L2D_SoloPAR(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);

        if (FirmwareVersion.of("3.010").isOlderThan(getFirmwareVersion()))
        {
            setPowerScheme(PowerScheme.MAGIC);
        }

        getChannels()[0].setLatency(getChannels()[0].getLatency() + 100);
        // This runs after the channel update, so the description's latency picks up the raised
        // value.
        setLatency(getChannels()[0].getLatency());

    }
}
