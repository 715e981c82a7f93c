package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

/**
 * The ranging configuration of a voltage front-end module under the name the first factory
 * configuration files (data.configurations.json) use; it is a {@link VoltageModuleConfiguration}.
 */
public class L2FactoryRangingInformation extends VoltageModuleConfiguration {

    /**
     * Adds no state or behaviour of its own; it is constructed exactly like
     * VoltageModuleConfiguration.
     */
    public L2FactoryRangingInformation(L2ChannelKeyEnum channel, AbstractFEModule module) {
        super(channel, module);
    }
}
