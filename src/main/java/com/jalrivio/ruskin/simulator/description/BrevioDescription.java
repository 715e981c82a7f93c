/*
 * Makes the Concerto3 description into a Brevio3 model with the short L3 carriage and an AA
 * lithium thionyl chloride internal battery. The carriage is set before the battery goes in. If
 * inserting the battery fails, the error is only logged, so construction still completes.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;

import java.util.List;

import org.apache.log4j.Logger;

public class BrevioDescription extends Concerto3Description {
	private static final Logger LOG = Logger.getLogger(BrevioDescription.class);

	public BrevioDescription(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
		setModel(Model.RBRBREVIO3);
		setInternalBatteryCarriage(Carriage.L3_SHORT);
		// An exception from inserting the battery is logged and swallowed, leaving whatever
		// battery state the superclass set.
		try {
			insertInternalBattery(Battery.LITHIUM_THIONYL_CHLORIDE_AA);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
