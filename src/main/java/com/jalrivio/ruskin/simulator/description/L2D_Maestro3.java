/*
 * A Concerto3 description whose model is overwritten with Maestro3 after the Concerto3 constructor
 * has set its own model.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.List;

public class L2D_Maestro3 extends Concerto3Description {

	public L2D_Maestro3(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
		setModel(Model.RBRMAESTRO3);
	}
}
