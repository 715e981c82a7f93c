/*
 * Gives T12 modules their channels. The default channel is always the temperature string, whatever
 * the hardware version. The supported list is every L2ChannelKeyEnum constant whose module type is
 * FE_T12, kept in enum declaration order. Firmware version and type are accepted but never read,
 * so the result depends only on how the enum is declared.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class L2T12Assembly implements IAssembly {

    /**************************************** Singleton override *******************************************/

    private static L2T12Assembly instance;
    public static L2T12Assembly getInstance() {
        if(instance == null) {
            instance = new L2T12Assembly();
        }
        return instance;
    }

    /***************************************** IAssembly Methods ********************************************/

    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
        // Hardware version 0 has its own case, but every version ends in the same channel.
        switch(module.getHardwareVersion()) {
            case 0:
                return L2ChannelKeyEnum.TEMPERATURE_STRING;
            default:
                // All newer version of T12 (1,2,..) have same channels
                return L2ChannelKeyEnum.TEMPERATURE_STRING;
        }
    }

    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
        ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();

        // Scans the whole enum on each call, so any new constant tagged FE_T12 is picked up with
        // no change here.
        for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
            // Calls equals on each constant's module type, so that value must be non-null for
            // every constant in the enum.
            if (channel.getModuleType().equals(ModuleType.FE_T12)) {
                supportedChannelList.add(channel);
            }
        }

        // Build Array list by populating actual channel list.
        L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
        // The array is sized from the list, so if no constant belongs to FE_T12 the result is an
        // empty array, not null.
        for (int i = 0; i < supportedChannels.length; i++) {
            supportedChannels[i] = supportedChannelList.get(i);
        }
        return supportedChannels;
    }
}
