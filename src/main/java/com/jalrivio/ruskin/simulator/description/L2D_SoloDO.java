/*
 * Describes a simulated Solo2 instrument with the SOLO_DO firmware type, and reports that type's
 * maximum supported version as its firmware string.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;

public class L2D_SoloDO extends Solo2Description
{
    public L2D_SoloDO(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
        setFirmwareType(FirmwareType.SOLO_DO);
        // This must come after setFirmwareType, because the string is read back from the type just
        // set.
        setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
    }
}
