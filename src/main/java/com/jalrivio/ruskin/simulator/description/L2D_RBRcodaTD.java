/*
 * A simulated coda logger with one module of three fixed channel keys. After the coda base has
 * built the channels, the constructor sets a read time of 300 on each measured channel.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class L2D_RBRcodaTD extends Solo2CodaDescription {
	private static final L2ChannelKeyEnum[] keys = new L2ChannelKeyEnum[] { L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260, L2ChannelKeyEnum.PRESSURE_CORRECTED2_DUET, L2ChannelKeyEnum.TEMPERATURE_SOLO2_MAIN };
	private static final List<List<L2ChannelKeyEnum>> modules;
	static {
		modules = new ArrayList<List<L2ChannelKeyEnum>>();
		modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(keys)));
	}

	public L2D_RBRcodaTD() {
		super(modules);
		// This must come after super, because the measured channels exist only once the base
		// constructor has created them.
		for (final L2RuskinChannel channel : getMeasuredChannels()) {
			channel.setReadTime(300);
		}	
	}
}
