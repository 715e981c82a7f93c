/*
 * Provides a single shared instance of an assembly that gives no channel information. Both channel
 * lookups return null for any module, firmware version and firmware type.
 */
package com.jalrivio.ruskin.data.logger3;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;

public class L3BackPlaneAssembly implements IAssembly {
	
	private static L3BackPlaneAssembly instance;
	
	/**
	 * Creates the instance lazily on the first call. The check is not synchronized.
	 */
	public static L3BackPlaneAssembly getInstance() {
		if (instance == null) {
			instance = new L3BackPlaneAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion,
			L2FirmwareType loggerFirmwareType) {
		return null;
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion,
			L2FirmwareType loggerFirmwareType) {
		return null;
	}

}
