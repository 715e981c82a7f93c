/*
 * Represents a power-supply module with no data channels. Both lookups return null instead of an
 * array or a channel, and getInstance hands out one lazily created shared instance.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;

public class L2PowerSupplyAssembly implements IAssembly {

	private static L2PowerSupplyAssembly instance = null;
	
	public static L2PowerSupplyAssembly getInstance() {
		if (instance == null) {
			instance = new L2PowerSupplyAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		// This is null, not an empty array, so callers that iterate the result must check for null
		// first.
		return null;
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		return null;
	}
}
