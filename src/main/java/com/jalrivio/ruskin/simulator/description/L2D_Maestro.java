/*
 * A Concerto description whose model is overwritten with Maestro after the Concerto constructor
 * has set its own model.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.List;

public class L2D_Maestro extends L2D_Concerto {

	public L2D_Maestro(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
		setModel(Model.RBRMAESTRO);
	}
}
