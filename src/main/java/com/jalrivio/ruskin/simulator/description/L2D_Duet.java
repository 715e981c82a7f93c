/*
 * A Solo2 description that switches to the magic power scheme depending on its firmware version.
 * It becomes a Duet model only when exactly two raw, status-visible channels exist, and in that
 * case it also sets each measured channel's read time to 300.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.solo2.PowerScheme;

import java.util.List;

public class L2D_Duet extends Solo2Description {

	public L2D_Duet(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
		// Use the magic power scheme only for firmware newer than 3.010;
		// otherwise leave the regular power scheme in place.

		final FirmwareVersion version = FirmwareVersion.of("3.010");
		if (version.isOlderThan(this.getFirmwareVersion())) {
			setPowerScheme(PowerScheme.MAGIC);
		}
		// With any other count, for example three visible raw channels, the constructor returns
		// early and keeps the inherited model and read times.
		if (countNumberOfVisibleChannels() == 2) {
			setModel(Model.RBRDUET);
		} else
			return;

		for (L2RuskinChannel channel : getMeasuredChannels()) {
			channel.setReadTime(300);
		}
	}

	/**
	 * Counts channels that are not derived and whose status is visible.
	 */
	private int countNumberOfVisibleChannels() {
		int numberOfChannels = 0;
		for (L2RuskinChannel channel : getChannels()) {
			if (!channel.isDerived() && channel.isStatusVisible()) {
				numberOfChannels++;
			}
		}
		return numberOfChannels;
	}
}
