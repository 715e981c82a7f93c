/*
 * Maps each Solo-type front-end module to the channel keys it reports. Firmware version and type
 * are accepted but ignored, so only the module's type decides the result. Both methods switch over
 * the same four types and agree with each other. SL_T and SL_INT_T share the temperature channel,
 * and any other type yields null.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;

public class L2SoloAssembly implements IAssembly {

    /**************************************** Singleton Override *******************************************/

    private static L2SoloAssembly instance;
    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static L2SoloAssembly getInstance() {
        if(instance == null) {
            instance = new L2SoloAssembly();
        }
        return instance;
    }

    /***************************************** IAssembly Methods ********************************************/

    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
        // Only the module type is read here; the two firmware arguments have no effect.
        switch (module.getType()) {
            case SL_T:
                return L2ChannelKeyEnum.TEMPERATURE_SOLO;
            case SL_DO:
                return L2ChannelKeyEnum.DISSOLVED_O2_SOLO;
            case SL_D:
                return L2ChannelKeyEnum.PRESSURE_SOLO;
            // The internal temperature module reports on the same channel as SL_T.
            case SL_INT_T:
                return L2ChannelKeyEnum.TEMPERATURE_SOLO;
            // Unlisted module types give null rather than a default, so callers must check the
            // result.
            default:
                return null;
        }
    }

    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
        // Builds a fresh one-element array on each call, holding the same key
        // getDefaultModuleChannel returns for that type.
        switch (module.getType()) {
            case SL_T:
                return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.TEMPERATURE_SOLO };
            case SL_DO:
                return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.DISSOLVED_O2_SOLO };
            case SL_D:
                return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.PRESSURE_SOLO };
            case SL_INT_T:
                return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.TEMPERATURE_SOLO };
            default:
                return null;
        }
    }
}
