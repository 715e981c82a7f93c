/*
 * An L3 description that only changes its model to Concerto3, once the GenericL3Description
 * constructor has run with the given modules.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.List;

public class Concerto3Description extends GenericL3Description {

	public Concerto3Description(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
		setModel(Model.RBRCONCERTO3);
	}
}
