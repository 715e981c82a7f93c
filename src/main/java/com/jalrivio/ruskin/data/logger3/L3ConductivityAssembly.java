/*
 * Maps a conductivity front-end module to the channel it reports by default and to the channels it
 * accepts, through one instance created on the first getInstance call. Neither method reads the
 * firmware version or type arguments.
 */
package com.jalrivio.ruskin.data.logger3;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;

import java.util.ArrayList;

public class L3ConductivityAssembly implements IAssembly
{
	private static L3ConductivityAssembly instance = null;

	public static L3ConductivityAssembly getInstance()
	{
		if (instance == null)
		{
			instance = new L3ConductivityAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType)
	{
		switch (module.getType())
		{
			case FE_COND3_T:
				return L2ChannelKeyEnum.TEMPERATURE_L3_CONDUCTIVITY;
			default:
				// For any other module type the position decides: offset 1 gives temperature,
				// while offset 0 or 2, for example, gives conductivity.
				switch (module.getChannelOffsetFromModuleBase())
				{
					case 1:
						return L2ChannelKeyEnum.TEMPERATURE_L3_CONDUCTIVITY;
					default:
						return L2ChannelKeyEnum.CONDUCTIVITY_L3;
				}
		}
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType)
	{
		ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
		// Every key is tried in turn, so the result keeps enum order and is an empty array, not
		// null, when the module accepts none.
		for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values())
		{
			if (module.supportsChannel(channel.getKey()))
			{
				supportedChannelList.add(channel);
			}
		}
		return supportedChannelList.toArray(new L2ChannelKeyEnum[supportedChannelList.size()]);
	}
}
