/*
 * Maps the two Duet module types, SL2_DUET_T and SL2_DUET_P, to the channel keys they report. The
 * choice depends on the module's hardware version and the logger firmware version.
 * getDefaultModuleChannel picks one key, and getSupportedChannels filters the whole
 * L2ChannelKeyEnum list. Both use the same firmware thresholds: 2.01 for temperature and 1.01 for
 * pressure. Only the hardware-version-0 temperature default ignores firmware. Callers reach the
 * one shared object through getInstance.
 */
package com.jalrivio.ruskin.data.solo2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class Solo2TDAssembly implements IAssembly {
	
    /**
     * Created on the first getInstance call and returned unchanged after that; the class holds no
     * other state, so sharing it carries nothing between calls.
     */
    private static Solo2TDAssembly instance;
    
    
    public static Solo2TDAssembly getInstance() {
        if(instance == null) {
            instance = new Solo2TDAssembly();
        }
        return instance;
    }

    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion,
                                                    L2FirmwareType loggerFirmwareType) {
        L2ChannelKeyEnum defaultModuleChannel;

        // Hardware version 0 differs only for temperature, where firmware is not consulted;
        // pressure is decided identically in both branches.
        switch(module.getHardwareVersion()) {
            case 0:
                switch(module.getType()) {
	                case SL2_DUET_T:
	                	
	                    defaultModuleChannel = L2ChannelKeyEnum.TEMPERATURE_SOLO2_TD;
	                    break;
	
	                case SL2_DUET_P:
	                	// Example: firmware 1.01 gives PRESSURE_SOLO2_TD and 1.02 gives
	                	// PRESSURE_CORRECTED2_DUET; the Double is unboxed here, so a null version
	                	// throws NullPointerException.
	                	if (loggerFirmwareVersion <= 1.01)
	                		defaultModuleChannel = L2ChannelKeyEnum.PRESSURE_SOLO2_TD;
	                	else
	                		defaultModuleChannel = L2ChannelKeyEnum.PRESSURE_CORRECTED2_DUET;
	                    break;
	
	                // Any module type other than the two Duet types yields null.
	                default: defaultModuleChannel = null;
                }
            	break;
        	default: 
        		switch(module.getType()) {
	            	case SL2_DUET_T: 
	            		
	            		// Example: a hardware-1 module with firmware 2.01 keeps
	            		// TEMPERATURE_SOLO2_TD, while 2.02 switches to
	            		// TEMPERATURE_SL2_SL3_TD_L50_R260.
	            		if (loggerFirmwareVersion <= 2.01)	                	
	            			defaultModuleChannel = L2ChannelKeyEnum.TEMPERATURE_SOLO2_TD;
	            		else
	            			defaultModuleChannel = L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260;
	                	break;
	            	case SL2_DUET_P:

	                	if (loggerFirmwareVersion <= 1.01)
		                	defaultModuleChannel = L2ChannelKeyEnum.PRESSURE_SOLO2_TD;
	                	else
	                		defaultModuleChannel = L2ChannelKeyEnum.PRESSURE_CORRECTED2_DUET;
	                    break;
	                default: defaultModuleChannel = null;
        		}
        }
        return defaultModuleChannel;
    }

    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion,
                                                   L2FirmwareType loggerFirmwareType) {
        ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
        
        switch(module.getType()) {
            case SL2_DUET_T:

                // Only the one key picked by the 2.01 threshold can pass, so the result has at
                // most one entry, and none if that key's module type is not SL2_DUET_T.
                for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
                    if(channel.getModuleType().equals(ModuleType.SL2_DUET_T) &&
                       (loggerFirmwareVersion <= 2.01 ? channel.equals(L2ChannelKeyEnum.TEMPERATURE_SOLO2_TD) : channel.equals(L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260))) {
                        supportedChannelList.add(channel);
                    }
                }
                
                break;
                
            case SL2_DUET_P:

            	for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
                    // Candidates are SL2_DUET_P and SL2_P keys; at firmware 1.01 or lower only
                    // PRESSURE_SOLO2_TD passes, while above it SL2_P keys narrow to
                    // DISSOLVED_O2_SOLO2 and every SL2_DUET_P key except PRESSURE_SOLO2_TD passes.
                    if((channel.getModuleType().equals(ModuleType.SL2_DUET_P) || channel.getModuleType().equals(ModuleType.SL2_P)) &&
                       (loggerFirmwareVersion <= 1.01 ? channel.equals(L2ChannelKeyEnum.PRESSURE_SOLO2_TD) : (channel.getModuleType().equals(ModuleType.SL2_P) ? channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_SOLO2) : !channel.equals(L2ChannelKeyEnum.PRESSURE_SOLO2_TD)))) {             
                        supportedChannelList.add(channel); 
                    }
                }
            
            	break;
               
            // Other module types return null rather than an empty array, so callers must check for
            // null.
            default: return null;
        }
        
        // The array keeps enum declaration order and is empty when nothing matched.
        L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
        for(int e = 0; e < supportedChannels.length; e++) {
            supportedChannels[e] = supportedChannelList.get(e);
        }
        return supportedChannels;
    }
}
