/*
 * Gives SL3 voltage modules their logger channel keys through one shared, lazily created instance.
 * Neither method looks at the module or firmware arguments.
 */
package com.jalrivio.ruskin.data.solo2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class SL3VoltageAssembly implements IAssembly {

	protected static SL3VoltageAssembly instance;


	public static SL3VoltageAssembly getInstance()
	{
		if(instance == null) {
			instance = new SL3VoltageAssembly();
		}
		return instance;
	}


	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmware, L2FirmwareType loggerFirmwareType)
    {
	    // Every module gets the same 0–5 V channel, whatever its type or offset.
	    return L2ChannelKeyEnum.VOLTAGE_0_5_SOLO2;
    }

	@Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmware, L2FirmwareType loggerFirmwareType)
    {
		ArrayList<L2ChannelKeyEnum> list = new ArrayList<L2ChannelKeyEnum>();
		for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values())
		{
			// Matches the SL3_VOLT type string against each key's available-module list, so keys
			// that also serve other modules are included. The result keeps enum order.
			if (channel.getAvailableModules().contains(ModuleType.SL3_VOLT.getTypeString())) {
				list.add(channel);
			}
		}
	    return list.toArray(new L2ChannelKeyEnum[list.size()]);
    }

}
