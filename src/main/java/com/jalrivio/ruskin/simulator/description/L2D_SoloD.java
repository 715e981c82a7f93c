/*
 * A Solo2 description whose firmware type is SOLO_D. The firmware string is read after the type is
 * set, so it is that type's maximum supported version.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;

public class L2D_SoloD extends Solo2Description {

	public L2D_SoloD(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
		setFirmwareType(FirmwareType.SOLO_D);
		setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
	}
}
