/*
 * A simulated coda logger whose single module holds one fixed temperature channel key. The static
 * list is built at class load and shared by every instance.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class L2D_RBRcodaT extends Solo2CodaDescription {
	
	private static final L2ChannelKeyEnum[] keys = new L2ChannelKeyEnum[] { L2ChannelKeyEnum.TEMPERATURE_SOLO };
	private static final List<List<L2ChannelKeyEnum>> modules;
	static {
		modules = new ArrayList<List<L2ChannelKeyEnum>>();
		modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(keys)));
	}

	public L2D_RBRcodaT() {
		super(modules);
	}
}
