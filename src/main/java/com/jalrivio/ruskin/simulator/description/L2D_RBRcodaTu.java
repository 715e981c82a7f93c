/*
 * A simulated coda logger with a single turbidity module. After the coda base constructor, it
 * applies the regular power scheme, a 10000 user limit and logging period, and no fast continuous
 * sampling, replacing whatever the base chose.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.solo2.PowerScheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class L2D_RBRcodaTu extends Solo2CodaDescription {

	private static final L2ChannelKeyEnum[] keys = new L2ChannelKeyEnum[] { L2ChannelKeyEnum.TURBIDITY_SOLO2_SEAPOINT };
	
	private static final List<List<L2ChannelKeyEnum>> modules;
	static {
		modules = new ArrayList<List<L2ChannelKeyEnum>>();
		modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(keys)));
	}

	public L2D_RBRcodaTu() {
		super(modules);
		setPowerScheme(PowerScheme.REGULAR);
		setUserPeriodLimit(10000);
		setLoggingSamplingPeriod(10000);
		setHasFastContinuous(false);
	}
}
