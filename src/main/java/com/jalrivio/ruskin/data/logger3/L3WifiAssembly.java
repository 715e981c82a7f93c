/*
 * Provides one shared assembly, created on the first getInstance call, whose channel queries
 * report nothing for any module or firmware.
 */
package com.jalrivio.ruskin.data.logger3;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;

public class L3WifiAssembly implements IAssembly
{
	private static L3WifiAssembly instance = null;

	public static L3WifiAssembly getInstance()
	{
		if (instance == null)
		{
			instance = new L3WifiAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		// No default channel exists, so callers get null instead of an enum value.
		return null;
	}

	// No channels are reported for this module.
	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType)
	{
		// This is null rather than an empty array, so callers must check for null before
		// iterating.
		return null;
	}
}
