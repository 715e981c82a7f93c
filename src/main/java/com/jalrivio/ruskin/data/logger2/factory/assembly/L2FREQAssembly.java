/*
 * Maps a frequency module's channel position within its module to the period channels it can
 * record and to its default. The logger firmware type and version play no part.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;

/**
 *  L2FREQAssembly maps the channel offset of an RX-1050 module
 *  to its available and default channels.
 */

public class L2FREQAssembly implements IAssembly {
	private static L2FREQAssembly instance = null;
	
	public static L2FREQAssembly getInstance() {
		if (instance == null) {
			instance = new L2FREQAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {	
		// Offset 0 carries the pressure period channels and offset 1 the temperature ones. Any
		// other offset gets null rather than an empty array, so callers must check for null.
		switch(module.getChannelOffsetFromModuleBase()) {
		case 0:
			return new L2ChannelKeyEnum[] {L2ChannelKeyEnum.PERIOD_BPR_PRES, L2ChannelKeyEnum.PERIOD_Q_PRES, L2ChannelKeyEnum.BPR_BAROMETER_PERIOD_0}; 
		case 1:	// second RX 1050/9050 sensor...	
			return new L2ChannelKeyEnum[] {L2ChannelKeyEnum.PERIOD_BPR_TEMP, L2ChannelKeyEnum.PERIOD_Q_TEMP, L2ChannelKeyEnum.BPR_BAROMETER_PERIOD_1}; 
		default:
			return null;
		}
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module,
			Double loggerFirmwareVersion,
			L2FirmwareType loggerFirmwareType) {
		switch(module.getChannelOffsetFromModuleBase()) {
		case 0:
			// Each default is the first entry of the matching supported array. Offsets beyond 1
			// again yield null.
			return L2ChannelKeyEnum.PERIOD_BPR_PRES;
		case 1:
			return L2ChannelKeyEnum.PERIOD_BPR_TEMP;
		default:
			return null;
		}
	}
}
