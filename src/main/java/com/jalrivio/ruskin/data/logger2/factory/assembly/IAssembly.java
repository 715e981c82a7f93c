package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;

/**
 * Describes an assembly and the channels supported by its modules
 */
public interface IAssembly
{
    /**
     * Gets the default channel for the module in the specified position.
     *
     * @param _slot     Module to get the default channel for.
     * @param _l2FWVersion     Logger firmware version number
     * @param _l2FWType        Logger firmware platform type
     *
     * @return A channel key
     */
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule _slot, Double _l2FWVersion,
                                                    L2FirmwareType _l2FWType);

    /**
     * Gets all the channels supported by this assembly given the firmware constraints
     *
     * @param _slot     Module to get the supported channels for.
     * @param _l2FWVersion     Logger firmware version number
     * @param _l2FWType        Logger firmware platform type
     *
     * @return A list of all supported channels in array form.
     */
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule _slot, Double _l2FWVersion,
                                                   L2FirmwareType _l2FWType);
}
