/*
 * Uses the same lazy single-instance pattern as the other ODO assembly, but both interface methods
 * return null for every input, so it reports neither a default channel nor any supported channels.
 */
package com.jalrivio.ruskin.data.sensors.odo;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;

public class ODOCPUAssembly implements IAssembly{
	
	/*
	 * Singleton instance of assembly
	 */
	private static ODOCPUAssembly instance;

	public static ODOCPUAssembly getInstance() {
		
		if(instance == null) {
			instance = new ODOCPUAssembly();
		}
		
		return instance;
	}

	/**
	 * Null here means no default channel, unlike the UNKNOWN key returned for unmatched types
	 * elsewhere.
	 */
	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		return null;
	}
	
	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		return null;
	}
}
