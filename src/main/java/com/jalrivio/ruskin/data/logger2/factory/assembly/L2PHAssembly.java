/*
 * Selects the pH channels a front-end pH module supports, and its default channel, from the
 * module's hardware version and the logger's firmware type and version. Only hardware version 0
 * has supported channels. Once L2 firmware passes 11, the filter drops the plain and Idronaut
 * channels and keeps the corrected Idronaut one instead.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class L2PHAssembly implements IAssembly {
	private static L2PHAssembly instance = null;
	
	public static L2PHAssembly getInstance() {
		if (instance == null) {
			instance = new L2PHAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, 
		Double loggerFirmwareVersion,
		L2FirmwareType loggerFirmwareType) {
		ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
		for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
			if (channel.getModuleType().equals(ModuleType.FE_PH)) {
				// Any hardware version other than 0 adds nothing, so the method returns a
				// zero-length array.
				switch (module.getHardwareVersion()) {
				case 0:
					switch (loggerFirmwareType) {
					case L2:
						// Example: L2 version 11.0 keeps PH and PH_IDRONAUT but drops the
						// corrected channel, while 11.5 does the reverse.
						if (loggerFirmwareVersion <= 11) {
							if (!channel.equals(L2ChannelKeyEnum.PH_IDRONAUT_CORRECTED)) {
								supportedChannelList.add(channel);
							}
						} else {
							if (!channel.equals(L2ChannelKeyEnum.PH) &&
								!channel.equals(L2ChannelKeyEnum.PH_IDRONAUT)) {
								supportedChannelList.add(channel);
							}
						}
						break;
					// Non-L2 firmware always gets the above-11 channel set, and the version is not
					// read.
					default:
						if (!channel.equals(L2ChannelKeyEnum.PH) &&
							!channel.equals(L2ChannelKeyEnum.PH_IDRONAUT)) {
							supportedChannelList.add(channel);
						}
						break;
					}
					break;
				default:
					break;
				}
			}
		}
		L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
		for (int i = 0; i < supportedChannels.length; i++) {
			supportedChannels[i] = supportedChannelList.get(i);
		}
		return supportedChannels;
	}
	
	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(
		AbstractFEModule module, 
		Double loggerFirmwareVersion,
		L2FirmwareType loggerFirmwareType) {
		switch (module.getHardwareVersion()) {
			case 0:
				switch (loggerFirmwareType) {
					case L2:
						// L2 firmware up to 11 uses the plain pH channel.
						if (loggerFirmwareVersion <= 11) { 
							return L2ChannelKeyEnum.PH;
						}
						// L2 above 11 breaks out to the corrected channel below, which is the same
						// default non-L2 firmware gets.
						break;
					default:
						break;
				}
				return L2ChannelKeyEnum.PH_IDRONAUT_CORRECTED;
				// Every hardware version other than 0 also defaults to the corrected Idronaut
				// channel.
				default:	
					return L2ChannelKeyEnum.PH_IDRONAUT_CORRECTED;
		}
	}
}
