/*
 * Maps an ODO front-end module to the data channels it reports, choosing by the module's type
 * alone; the firmware version and type arguments are never read. getDefaultModuleChannel gives one
 * channel per type, while getSupportedChannels gathers every channel key tied to that type. One
 * shared instance is created lazily by getInstance.
 */
package com.jalrivio.ruskin.data.sensors.odo;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;

import java.util.ArrayList;

public class ODOAssembly implements IAssembly{
	
	/*
	 * Singleton instance of assembly
	 */
	private static ODOAssembly instance;

	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static ODOAssembly getInstance() {
		
		if(instance == null) {
			instance = new ODOAssembly();
		}
		
		return instance;
	}

	
	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		// Any module type other than the five ODO cases falls through to UNKNOWN rather than null.
		switch(module.getType()) {
		//Phase
		case ODO_MEASURED_PHASE:
			return L2ChannelKeyEnum.ODO_FOIL_PHASE_UNCOR;

	
		//Amplitude
		case ODO_MEASURED_AMPLITUDE:
			return L2ChannelKeyEnum.ODO_FOIL_AMPLITUDE;

		
		case ODO_REFERENCE_PHASE:
			return L2ChannelKeyEnum.ODO_REFERENCE_PHASE;

		case ODO_REFERENCE_AMPLITUDE:
			return L2ChannelKeyEnum.ODO_REFERENCE_AMPLITUDE;
			
		case ODO_TEMPERATURE:
			return L2ChannelKeyEnum.TEMPERATURE_OPTICAL_DO;

		default:
			break;
		}
		return L2ChannelKeyEnum.UNKNOWN;
	}
	
	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {

		ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
		switch(module.getType()) {
		case ODO_MEASURED_PHASE:
		case ODO_MEASURED_AMPLITUDE:
		case ODO_REFERENCE_PHASE:
		case ODO_REFERENCE_AMPLITUDE:
		case ODO_TEMPERATURE:
			// Keeps, in enum declaration order, each channel key whose module type equals this
			// module's; if none match, an empty array is returned.
			for(L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()){
				if(channel.getModuleType().equals(module.getType())) {
					supportedChannelList.add(channel);
				}
			}
			
			// copy the arraylist into an array
			L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
	        for (int i = 0; i < supportedChannels.length; i++) {
	        	supportedChannels[i] = supportedChannelList.get(i);
	        }

			return supportedChannels;
		default:
			// Non-ODO module types get null here, not an empty array, so callers must check for
			// null.
			return null;
		}
	}
	

	
}
