package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

/**
 * Voltage channels are filtered by module hardware version and by logger firmware type and
 * version.
 */
public class L2VoltageAssembly implements IAssembly {

    /*************************** Singleton override *******************************************/

    private static L2VoltageAssembly instance;
    public static L2VoltageAssembly getInstance() {
        if(instance == null) {
            instance = new L2VoltageAssembly();
        }
        return instance;
    }

    /***************************************************** IAssembly Methods ***********************************************************/

    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
        // Always VOLTAGE_0_5, whatever the module or firmware.
        return L2ChannelKeyEnum.VOLTAGE_0_5;
    }

    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
        // Create list of supported channels based on firmware of the logger.
        ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();

        // Populate list of supported channels for each voltage module.
        for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
            // Every enum constant is tested, so order follows the enum declaration.
            if (isSupportedChannel(channel, module, loggerFirmwareVersion, loggerFirmwareType)) {
                supportedChannelList.add(channel);
            }
        }

        // Build Array list by populating actual channel list.
        L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
        for (int i = 0; i < supportedChannels.length; i++) {
            supportedChannels[i] = supportedChannelList.get(i);
        }
        return supportedChannels;
    }

    /******************************************************** Utility Methods ************************************************************/

    private boolean isVoltageModuleSupported(L2ChannelKeyEnum channel) {
        // True for channels of both FE_VOLT and FE_V2 modules.
        if (!channel.getModuleType().equals(ModuleType.FE_VOLT)
                && !channel.getModuleType().equals(ModuleType.FE_V2)) {
            return false;
        }
        return true;
    }

    /**
     * Takes a primitive double, so a null firmware version passed from getSupportedChannels throws
     * on unboxing.
     */
    private boolean isSupportedChannel(L2ChannelKeyEnum channel, AbstractFEModule module, double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
        // Exclude channels that depend on the hardware version of the FE_V2 module
        if (module.getType().equals(ModuleType.FE_V2)) {
            // Hardware version 1 and up drops the 0-10, 10-10 and 2V5 ranges and the older RINKO
            // channels; version 0 drops only RINKO_B2.
            if(module.getHardwareVersion()>=1) {
                 // These exclusions apply only to FE_V2; FE_VOLT modules skip this block.
                 if (L2ChannelKeyEnum.VOLTAGE_0_10.equals(channel)
                        || L2ChannelKeyEnum.VOLTAGE_10_10.equals(channel)
                        || L2ChannelKeyEnum.VOLTAGE_2V5.equals(channel)

                        || L2ChannelKeyEnum.DISSOLVED_O2_RINKO.equals(channel)
                        || L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP.equals(channel)

                        || L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B.equals(channel)
                        || L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B_RBRT.equals(channel)) {
                        return false;
                }
            } else {
                if (L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B2.equals(channel)) {
                    return false;
                }
            }
        }

        // The hardware exclusions above run first, so an excluded channel stays excluded whatever
        // the firmware.
        if (isVoltageModuleSupported(channel)) { // Analog and digital voltage modules
            // With L2 firmware only two RINKO channels are allowed, and only for version 11 or
            // lower; for example version 11.0 keeps them and 11.5 drops all channels.
            if (L2FirmwareType.L2.equals(loggerFirmwareType)) {
                // On L2 firmware only the RINKO channels with RBR temperature are supported, up to version 11
                return loggerFirmwareVersion <= 11
                        && (channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP)
                        || channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B_RBRT));
            }
            return true; // All voltage channels are supported on other firmware types
        } else {
            return false; // Non-voltage modules
        }
    }
}
