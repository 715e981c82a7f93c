/*
 * A simulated coda logger with one module of two fixed channel keys for pressure and main
 * temperature. The no-argument constructor hands that static module list to the coda base.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class L2D_RBRcodaD extends Solo2CodaDescription {
	private static final L2ChannelKeyEnum[] keys = new L2ChannelKeyEnum[] { L2ChannelKeyEnum.PRESSURE_CORRECTED2_SOLO, L2ChannelKeyEnum.TEMPERATURE_SOLO2_MAIN };
	private static final List<List<L2ChannelKeyEnum>> modules;
	static {
		modules = new ArrayList<List<L2ChannelKeyEnum>>();
		modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(keys)));
	}

	public L2D_RBRcodaD() {
		super(modules);
	}
}
