package com.jalrivio.ruskin.server.solo2;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.SimulatedInstrument;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.List;

import org.apache.log4j.Logger;

public class SimulatedSolo2 extends SimulatedInstrument{

	private final static Logger LOG = Logger.getLogger(SimulatedSolo2.class);

	public SimulatedSolo2(final L2Description description, final ITransport _transport) {
		super(description, _transport);
	}


	@Override
	public List<AbstractFEModule> getSupportingModuleList() {
		return description.getSupportingModuleList();
	}

	@Override
	public boolean resetBatteryCounter() throws InstrCommException {
		// Nothing to reset in a simulation; always reports success.
		return true;
	}

	@Override
	public void tearDownUI() {
		// The simulator has no UI of its own, so teardown just reports the instrument as lost.
		server.instrumentLost();
	}

	@Override
	public int[] updateChannelStatus() throws InstrCommException {
		// The callers (L2HardwareModel, L2UIModel) apply the array to the channels without a null
		// check, so the simulated channels' status bits are reported as the base simulator does.
		return super.updateChannelStatus();
		
	}

}
