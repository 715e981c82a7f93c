/*
 * Reports the channel keys of a plain temperature module. The default is one fixed key, and the
 * supported set is every L2ChannelKeyEnum whose module type is SL2_T. Neither method reads the
 * firmware arguments, and callers reach the single shared object through getInstance.
 */
package com.jalrivio.ruskin.data.solo2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class Solo2TempAssembly implements IAssembly {

    /**
     * Set on the first getInstance call and returned unchanged on every later one.
     */
    private static Solo2TempAssembly instance;
    
    
    public static Solo2TempAssembly getInstance() {
        if(instance == null) {
            instance = new Solo2TempAssembly();
        }
        return instance;
    }

    
    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion,
                                                    L2FirmwareType loggerFirmwareType) {

        L2ChannelKeyEnum defaultModuleChannel;

        // Both branches choose TEMPERATURE_SOLO, so hardware version 0 and every other version
        // give the same result.
        switch(module.getHardwareVersion()) {
            case 0:
            	
            	defaultModuleChannel = L2ChannelKeyEnum.TEMPERATURE_SOLO;
                break;

            default:
            	
                defaultModuleChannel = L2ChannelKeyEnum.TEMPERATURE_SOLO;
        }

        return defaultModuleChannel;
    }

    
    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion,
                                                   L2FirmwareType loggerFirmwareType) {

        ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();

        // Keys are collected in enum declaration order; if no key has module type SL2_T the
        // returned array is empty rather than null.
        for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
            if(channel.getModuleType().equals(ModuleType.SL2_T)) {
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
