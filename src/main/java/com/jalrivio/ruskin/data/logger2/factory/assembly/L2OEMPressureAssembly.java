/*
 * Offers every channel key tagged with the FE_PRES module type, in enum order, for any pressure
 * module and any logger firmware. The default is always the fixed stand-alone pressure channel.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class L2OEMPressureAssembly implements IAssembly {

	private static L2OEMPressureAssembly instance = null;
	
	public static L2OEMPressureAssembly getInstance() {
		if (instance == null) {
			instance = new L2OEMPressureAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		// Nothing is filtered by hardware or firmware, so the result changes only when the channel
		// enum's FE_PRES entries change.
		ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
		for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
			if (channel.getModuleType().equals(ModuleType.FE_PRES)) {
					supportedChannelList.add(channel);
			}
		}
		L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
		for (int i = 0; i < supportedChannels.length; i++) {
			supportedChannels[i] = supportedChannelList.get(i);
		}
		return supportedChannels;
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		// The switch has only a default branch, so every hardware version returns the same
		// channel.
		switch (module.getHardwareVersion()) {
		default:
			return L2ChannelKeyEnum.PRESSURE_STAND_ALONE;
		}
	}
}
