/*
 * Supplies a fixed default channel key and the list of all keys whose module type is SL2_VOLT.
 * Neither method reads the module or the firmware arguments, so every call gives the same answer.
 * getInstance hands out one lazily created object.
 */
package com.jalrivio.ruskin.data.solo2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class Solo2VoltageAssembly implements IAssembly {

    private static Solo2VoltageAssembly instance;

    public static Solo2VoltageAssembly getInstance() {
        if(instance == null) {
            instance = new Solo2VoltageAssembly();
        }
        return instance;
    }

    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion,
                                                    L2FirmwareType loggerFirmwareType) {
        // Returned for any module, hardware version or firmware, even a null module, since nothing
        // is dereferenced.
        return L2ChannelKeyEnum.VOLTAGE_0_5_SOLO2;
    }

    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion,
                                                   L2FirmwareType loggerFirmwareType) {

        ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum> ();
        // Matches are gathered in enum declaration order and copied into an array of exactly their
        // count, empty when none match.
        for(L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
            if(channel.getModuleType().equals(ModuleType.SL2_VOLT)) {
                supportedChannelList.add(channel);
            }
        }
        
        L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
        for(int e = 0; e < supportedChannels.length; e++) {
            supportedChannels[e] = supportedChannelList.get(e);
        }
        return supportedChannels;
    }
}
