/*
 * Decides which conductivity channels a front-end conductivity module can record, and which one is
 * the default, from the module's hardware version and the logger's firmware type and version.
 * getSupportedChannels walks every channel key tagged FE_COND and keeps those allowed for that
 * combination. getDefaultModuleChannel picks one channel under its own rules, and getInstance
 * hands out one shared instance.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class L2ConductivityAssembly implements IAssembly {
	private static L2ConductivityAssembly instance = null;
	
	public static L2ConductivityAssembly getInstance() {
		if (instance == null) {
			instance = new L2ConductivityAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		// Entries keep enum declaration order, which becomes the order of the returned array. A
		// hardware version other than 0 or 1 adds nothing, so the result is a zero-length array,
		// not null.
		ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
		for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
			if (channel.getModuleType().equals(ModuleType.FE_COND)) {
				switch (module.getHardwareVersion()) {
				case 1:	// Inductive Harsh Environment (G) module...
					switch(loggerFirmwareType) {
					case L2_REVG:
						// RevG thresholds: 1.26 or above yields HW1, FW and STREAMLINE. Above 1.2
						// but below 1.26, for example 1.25, yields HW1 and FW. 1.2 or lower yields
						// HW1 alone.
						if (loggerFirmwareVersion >= 1.26) {
							if (channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1) 
									|| channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FW) 
									|| channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_IND_STREAMLINE)) {
								supportedChannelList.add(channel);
							}						
						} else if (loggerFirmwareVersion > 1.2) {
							if (channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1) || 
								channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FW))	 {
									supportedChannelList.add(channel);
							}
						} else if(channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1)) {
							supportedChannelList.add(channel);
						}
						break;
					// Any firmware type other than RevG on this hardware gets only the HW1
					// channel, and the version is not read.
					default:
						if(channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1)) {
						  supportedChannelList.add(channel);
						}
					break;	
					}
					break;
				case 0:	// Inductive Logger2 module...
					// Hardware version 0 never offers the HW1 channel.
					if (!channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1)) {
						switch (loggerFirmwareType) {
						case L2:
							// Example: 11.05 skips this branch and lands in the next one, which
							// drops CORR and FAST_DISC, so CORR0 stays.
							if (loggerFirmwareVersion <= 11) {
								// Each L2 firmware range exposes a different set of conductivity channels.
								if (!channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR0) &&
									!channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR)) {
									supportedChannelList.add(channel);
								}
							} else if (loggerFirmwareVersion <= 11.1) {
								if (!channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR) &&
									!channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST_DISC)) {
									supportedChannelList.add(channel);
								}
							} else {
								if (!channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST_DISC) &&
									!channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR0)) {
									supportedChannelList.add(channel);
								}
							}
							break;
						// Non-L2 firmware gets the same exclusions as L2 above 11.1, whatever the
						// version.
						default:
							if (!channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST_DISC) &&
								!channel.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR0)) {
								supportedChannelList.add(channel);
							}
							break;
						}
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
		// L2 firmware picks the default by version alone, ignoring hardware version; the cutoff
		// here is 11.1, matching the supported list.
		switch (loggerFirmwareType) {
		case L2:
			// Example: 11.0 gives FAST_DISC, 11.05 gives CORR0 and 11.2 gives CORR. Each of these
			// is in the hardware-0 supported list at that version.
			if (loggerFirmwareVersion <= 11) {
				return L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST_DISC;
			} else if (loggerFirmwareVersion <= 11.1) {
				return L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR0;
			} else {
				return L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR;
			}
		default:
			// Non-L2 firmware chooses by hardware alone: 0 gives the general inductive channel,
			// and any other value gives HW1.
			switch (module.getHardwareVersion()) {
			// Inductive Logger2 module...
			case 0:	 
				return L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR;
			default:
				return L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1;
			}
		}
	}
}
