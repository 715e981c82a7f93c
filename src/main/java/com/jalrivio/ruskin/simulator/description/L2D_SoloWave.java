/*
 * Configures a simulated Solo2 for wave sampling with SOLO_D_WAVE firmware. It enables tides and
 * waves, with bursts of 512 samples repeated every hour.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class L2D_SoloWave extends Solo2Description
{
    public L2D_SoloWave(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
        setFirmwareType(FirmwareType.SOLO_D_WAVE);
        setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
        setHasTides(true);
        setHasWaves(true);
        setSamplingMode(SamplingMode.WAVE);
        setBurstingCount(512);
        // TimeUnit converts one hour to 3,600,000 ms.
        setBurstingInterval(TimeUnit.HOURS.toMillis(1));
    }
}
