/*
 * Gives an RS232 module no channels, since both channel lookups return null for any input. One
 * lazily created instance is shared through getInstance.
 */
package com.jalrivio.ruskin.data.solo2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;

/**
 * Responsible for returning Solo2 RS232 Assembly object
 */
public class Solo2RS232Assembly implements IAssembly {

    public static Solo2RS232Assembly getInstance() {
        if (instance == null) {
            instance = new Solo2RS232Assembly();
        }

        return instance;
    }

    private static Solo2RS232Assembly instance;

    /**
     * Callers get null here rather than a default channel or an empty array, so they must check
     * for it before use.
     */
    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule aModuleFETemplate, Double aLoggerFirmwareVersion , L2FirmwareType aLoggerFirmwareType) {return null;}

    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule aModuleFETemplate, Double aLoggerFirmwareVersion, L2FirmwareType aLoggerFirmwareType) {return null;}

}
