/*
 * Maps a Solo2 CPU front-end module to its channels. Both the default channel and the supported
 * list depend only on the module's type, and both methods return null for any type other than
 * SL2_CPU_T. One lazily created instance is shared through getInstance.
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
public class Solo2CPUAssembly implements IAssembly {

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static Solo2CPUAssembly getInstance() {
        if (instance == null) {
            instance = new Solo2CPUAssembly();
        }
        return instance;
    }

    private static Solo2CPUAssembly instance;

    /**
     * @param aModuleFETemplate Solo2CPUModule
     * @param aLoggerFirmwareVersion Solo2 logger firmware version
     * @param aLoggerFirmwareType logger firmware type
     * @return L2ChannelKeyEnum
     */
    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule aModuleFETemplate, Double aLoggerFirmwareVersion, L2FirmwareType aLoggerFirmwareType) {
        // Firmware version and type are ignored, so only the module type picks the channel.
        switch (aModuleFETemplate.getType()) {
            case SL2_CPU_T:
                return L2ChannelKeyEnum.TEMPERATURE_SOLO2_MAIN;
        }

        return null;
    }

    // Return supported channels based on the type of the module
    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule aModuleFETemplate, Double aLoggerFirmwareVersion, L2FirmwareType aLoggerFirmwareType) {
        ArrayList<L2ChannelKeyEnum> vSupportedChannelList = new ArrayList<L2ChannelKeyEnum>();

        switch (aModuleFETemplate.getType()) {
            case SL2_CPU_T:
                // Scans every channel key and keeps those whose module type is SL2_CPU_T, in the
                // enum's declaration order.
                for (L2ChannelKeyEnum aChannel : L2ChannelKeyEnum.values()) {
                    if (aChannel.getModuleType().equals(ModuleType.SL2_CPU_T))
                        vSupportedChannelList.add(aChannel);
                }

                // Copies the matches into an array of exactly their count, so a type with no
                // matching keys gives an empty array rather than null.
                L2ChannelKeyEnum[] vSupportedChannels = new L2ChannelKeyEnum[vSupportedChannelList.size()];
                for (int i = 0; i < vSupportedChannels.length; i++)
                    vSupportedChannels[i] = vSupportedChannelList.get(i);
                return vSupportedChannels;
        }

        return null;
    }
}
