/*
 * A simulated coda logger whose only module holds one fixed dissolved-oxygen channel key. The
 * list, built once at class load, is passed to the coda base on each construction.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class L2D_RBRcodaDO extends Solo2CodaDescription {
	private static final L2ChannelKeyEnum[] keys = new L2ChannelKeyEnum[] { L2ChannelKeyEnum.DISSOLVED_O2_SOLO2 };
	private static final List<List<L2ChannelKeyEnum>> modules;
	static {
		modules = new ArrayList<List<L2ChannelKeyEnum>>();
		modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(keys)));
	}

	public L2D_RBRcodaDO() {
		super(modules);
	}
}
