/*
 * Pins a simulated Solo2 to firmware 3.010 and adds 100 to channel 0's latency, mirroring it as
 * the overall latency. It also sets the period limit and logging period to 10000 and disables fast
 * continuous sampling.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.List;

public class L2D_SoloTu extends Solo2Description
{
    public L2D_SoloTu(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
        setFirmwareString(FirmwareVersion.of("3.010").toString());
        getChannels()[0].setLatency(getChannels()[0].getLatency() + 100);
        // For example, a channel 0 latency of 50 becomes 150, and the description reports 150.
        setLatency(getChannels()[0].getLatency());
        setUserPeriodLimit(10000);
        setLoggingSamplingPeriod(10000);
        setHasFastContinuous(false);

    }
}
