/*
 * Describes a simulated Solo2 with SOLO_T firmware. Its firmware string is that type's maximum
 * supported version, and its memory capacity is the byte size of the 1Gb option.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.L2MemorySizeOptions;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;

public class L2D_SoloT extends Solo2Description
{
    public L2D_SoloT(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
        setFirmwareType(FirmwareType.SOLO_T);
        // This must follow setFirmwareType, since the string is derived from the type just set.
        setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
        setMemoryCapacity(L2MemorySizeOptions.option_1Gb.getSizeInBytes());
    }
}
