/*
 * Describes a backplane assembly that reports no channels. Both lookups return null for every
 * slot, firmware version and type, so callers receive null rather than a default key or an empty
 * array.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;

/**
 * Describes the backplane (motherboard) assembly of Ruskin Logger2
 */
public class L2BackplaneAssembly implements IAssembly
{
    private static L2BackplaneAssembly instance;
    /**
     * Creates the single shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static L2BackplaneAssembly getInstance()
    {
        if (instance == null)
            instance = new L2BackplaneAssembly();
        return instance;
    }

    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule _slot, Double _l2FWVersion, L2FirmwareType _l2FWType)
    {
        return null;
    }


    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule _slot, Double _l2FWVersion, L2FirmwareType _l2FWType)
    {
        return null;
    }
}
