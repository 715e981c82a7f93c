/*
 * Reports channel keys for altimeter front-end modules through one lazily created shared instance.
 * Modules of type ALTI get the echo channel as their default and, as supported channels, every
 * channel key tied to their module type; all other module types get null.
 */
package com.jalrivio.ruskin.data.sensors.altimeter;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;

import java.util.ArrayList;

public class AltimeterAssembly implements IAssembly {
	
	private static AltimeterAssembly instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static AltimeterAssembly getInstance(){
		
		if(instance==null){
	    	instance = new AltimeterAssembly();
	    }
		
		return instance;
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module,
			Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		switch(module.getType()){
		case ALTI:return L2ChannelKeyEnum.ALTIMETER_ECHO;
		default:return null;
		}
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion,
			L2FirmwareType loggerFirmwareType) {
		// TODO - Take into account firmware versions and types
		ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
		
		switch(module.getType()){
		case ALTI:{
			
			for(L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()){
				// Matching keys are kept in enum declaration order.
				if(channel.getModuleType().equals(module.getType())){
					supportedChannelList.add(channel);
				}
			}

			// If no key matches, this yields a zero-length array rather than null.
			L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
			for(int i = 0; i < supportedChannels.length; i++){
				supportedChannels[i] = supportedChannelList.get(i);
			}
			
			return supportedChannels;
		}
		// Callers must handle null here, unlike the empty array above.
		default:return null;
		}
	}

	
}
