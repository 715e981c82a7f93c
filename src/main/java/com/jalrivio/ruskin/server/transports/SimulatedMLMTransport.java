package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.RBRSimulatedMLM;
import com.jalrivio.ruskin.ui.core.mlm.MLMManager;

/**
 * The Class SimulatedMLMTransport is a transport that is used to allow testing of instruments where there is no
 * physical instrument connected. It provides a simulated transport to be used by a
 * {@link RBRSimulatedMLM}.
 */
public class SimulatedMLMTransport extends SimulatedTransport {
	private final HEMDescription id;
	
	/**
	 * Instantiates a new simulated transport.
	 * 
	 * @param id id of loggers to simulate
	 */
	public SimulatedMLMTransport(HEMDescription id, Integer index) {
		super(index);
		this.id = id;
		enable();
	}

	/**
	 * Disable the transport
	 */
	@Override
	public void disable() {
		if (isEnabled) {
			if (instrument != null) {
				((RBRSimulatedMLM) instrument).shutdown();
				MLMManager.removeInstrument(instrument);
				RBRManager.removeTransport(instrument.getServiceName());
				instrument = null;
			}
			isEnabled = false;
			setStatus(TransportEnum.DISABLED);
		}
	}

	/**
	 * Enable the transport
	 */
	@Override
	public void enable() {
		isEnabled = true;
		setStatus(TransportEnum.ENABLED);
		// Each enable creates a new simulated MLM, so the constructor's enable attaches the first
		// one.
		instrumentConnected(new RBRSimulatedMLM(id, this));
	}
}
