/*
 * An L3 description that only sets its model to Duo3 after the GenericL3Description constructor
 * runs with the given modules.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.List;

public class L2D_Duo3 extends GenericL3Description {

	public L2D_Duo3(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
		setModel(Model.RBRDUO3);
	}
}
