/*
 * Chooses pressure channels for a Solo2 pressure module, using firmware version 1.01 as the
 * boundary. At or below it, the PRESSURE_SOLO2_D channel is used; above it, the other pressure
 * channels apply. Firmware type is never read, and one lazily created instance is shared through
 * getInstance.
 */
package com.jalrivio.ruskin.data.solo2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

/**
 * Responsible for returning Solo2 Assembly object
 */
public class Solo2PresAssembly implements IAssembly {

    public static Solo2PresAssembly getInstance() {
        if (instance == null) {
            instance = new Solo2PresAssembly();
        }
        return instance;
    }

    private static Solo2PresAssembly instance;

    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule aModuleFETemplate, Double aLoggerFirmwareVersion, L2FirmwareType aLoggerFirmwareType) {
        // Only hardware version 0 checks the firmware. For example, hardware 0 with firmware 1.01
        // gives PRESSURE_SOLO2_D, and with 1.02 gives PRESSURE_CORRECTED2_SOLO. Any other hardware
        // version gives the corrected channel whatever the firmware.
        switch (aModuleFETemplate.getHardwareVersion()) {
            case 0:
                // The firmware version must not be null, because unboxing it for this comparison
                // would throw a NullPointerException.
                if (aLoggerFirmwareVersion <= 1.01) {
                    return L2ChannelKeyEnum.PRESSURE_SOLO2_D;
                }
                else {
                    return L2ChannelKeyEnum.PRESSURE_CORRECTED2_SOLO;
                }
            default:
                return L2ChannelKeyEnum.PRESSURE_CORRECTED2_SOLO;
        }
    }

    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule aModuleFETemplate, Double aLoggerFirmwareVersion, L2FirmwareType aLoggerFirmwareType) {
        ArrayList<L2ChannelKeyEnum> vSupportedChannelList = new ArrayList<L2ChannelKeyEnum>();
        // Keeps SL2_P channels, ignoring hardware version. At firmware 1.01 or below only
        // PRESSURE_SOLO2_D passes; above it every SL2_P channel except that one passes.
        for (L2ChannelKeyEnum aChannel : L2ChannelKeyEnum.values())
            if (aChannel.getModuleType().equals(ModuleType.SL2_P))
            if (aLoggerFirmwareVersion <= 1.01 ? aChannel.equals(L2ChannelKeyEnum.PRESSURE_SOLO2_D) : !aChannel.equals(L2ChannelKeyEnum.PRESSURE_SOLO2_D))
                vSupportedChannelList.add(aChannel);
        L2ChannelKeyEnum[] vSupportedChannels = new L2ChannelKeyEnum[vSupportedChannelList.size()];
        for (int i = 0; i < vSupportedChannels.length; i++)
            vSupportedChannels[i] = vSupportedChannelList.get(i);
        return vSupportedChannels;
    }
}
