/*
 * A second-generation description that only sets its model to Duo after the superclass constructor
 * runs with the given modules.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.List;

public class L2D_Duo extends GenericL2Description {
	public L2D_Duo(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
		setModel(Model.RBRDUO);
	}
}
