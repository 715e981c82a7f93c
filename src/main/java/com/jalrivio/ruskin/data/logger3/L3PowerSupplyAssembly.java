package com.jalrivio.ruskin.data.logger3;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;

import java.util.HashMap;
import java.util.Map;

/**
 * This assembly exposes no channels. Both channel methods return null rather than an empty array,
 * so callers must check for null.
 */
public class L3PowerSupplyAssembly implements IAssembly
{
    /**
     * Part-number strings are matched exactly and case-sensitively when looking up a power
     * profile. Any other spelling gets the SLEEP default.
     */
    public static final String OEM_1 = "0005688revA";
    public static final String L3_1 = "0004334revA";

    private static L3PowerSupplyAssembly instance = null;

    /**
     * The instance is created lazily on the first call, and every later call returns that same
     * object.
     */
    public static L3PowerSupplyAssembly getInstance()
    {
        if (instance == null)
        {
            instance = new L3PowerSupplyAssembly();
        }
        return instance;
    }

    // Map of part numbers to power profiles
    private static Map<String, PowerProfileMap> sleepPowerMap = new HashMap<String, PowerProfileMap>();

    /**
     * Retrieve the power profile for the logger module with a particular part number.
     */
    public static PowerProfileMap getPowerProfile(String part)
    {
        // Note: if the part number is not in map => default to power profile PowerProfileMap.SLEEP
        return sleepPowerMap.getOrDefault(part, PowerProfileMap.SLEEP);
    }

    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType)
    {
        // There is no default channel, so callers get null here.
        return null;
    }

    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType)
    {
        return null;
    }
}
