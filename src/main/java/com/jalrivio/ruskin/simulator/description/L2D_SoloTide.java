/*
 * Configures a simulated Solo2 for tide sampling with SOLO_D_TIDE firmware. Each burst holds the
 * samples-per-second count of the current logging rate, and bursts repeat every 5000 ms.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;

public class L2D_SoloTide extends Solo2Description
{
    public L2D_SoloTide(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
        setFirmwareType(FirmwareType.SOLO_D_TIDE);
        setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
        setHasTides(true);
        setSamplingMode(SamplingMode.TIDE);
        // This reads the logging period left by super(modules), so it must run after the
        // superclass constructor.
        setBurstingCount(SubSecondPeriod.getRate(getLoggingSamplingPeriod()).getSamplesPerSecond());
        // The value is in the same millisecond units that L2D_SoloWave passes through TimeUnit.
        setBurstingInterval(5000);
    }
}
