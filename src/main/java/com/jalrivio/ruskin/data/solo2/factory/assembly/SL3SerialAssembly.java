/*
 * Maps SL3 serial front-end modules to logger channel keys through one shared, lazily created
 * instance. The default channel depends on the module type and, for the combined serial type, on
 * the channel offset. The supported list is every channel key whose module type matches. Neither
 * method reads the firmware arguments.
 */
package com.jalrivio.ruskin.data.solo2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class SL3SerialAssembly implements IAssembly {

	private static SL3SerialAssembly instance;


	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static SL3SerialAssembly getInstance()
	{
		if(instance == null) {
			instance = new SL3SerialAssembly();
		}
		return instance;
	}


	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmware, L2FirmwareType loggerFirmwareType)
    {
	    switch (module.getType()) {
			case SL3_SERIAL:
				// The combined type chooses by offset from the module base: offset 3 gives
				// dissolved oxygen concentration, and offset 1 falls through to UNKNOWN.
				switch (module.getChannelOffsetFromModuleBase()) {
					case 0:
						return L2ChannelKeyEnum.TEMPERATURE_SL3_ODO;
					case 3:
						return L2ChannelKeyEnum.DISSOLVED_O2_SL3_ODO_CORR_CONC;
					default:
						return L2ChannelKeyEnum.UNKNOWN;
				}
			case SL3_SERIAL_CH0:
				return L2ChannelKeyEnum.TEMPERATURE_SL3_ODO;
			case SL3_SERIAL_CH3:
				return L2ChannelKeyEnum.DISSOLVED_O2_SL3_ODO_CORR_CONC;
			default:
				return L2ChannelKeyEnum.UNKNOWN;
		}
    }

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmware, L2FirmwareType loggerFirmwareType)
    {
	    return getSupportedChannels(module.getType());
    }

	/**
	 * Scans every channel key in declaration order, so the array keeps enum order and is empty
	 * when no key has this module type.
	 */
	private L2ChannelKeyEnum[] getSupportedChannels(ModuleType type)
	{
		ArrayList<L2ChannelKeyEnum> channels = new ArrayList<L2ChannelKeyEnum>();
		for(L2ChannelKeyEnum channel : L2ChannelKeyEnum.values())
		{
			if(channel.getModuleType().equals(type))
			{
				channels.add(channel);
			}
		}
		return channels.toArray(new L2ChannelKeyEnum[channels.size()]);
	}
}
