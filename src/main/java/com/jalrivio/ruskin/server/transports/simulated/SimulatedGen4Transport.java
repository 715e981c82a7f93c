/*
 * Provides a simulated transport that owns one simulated Gen4 instrument built from the stored
 * description. The constructor calls enable straight away, which marks the transport enabled, sets
 * ENABLED status and hands a fresh simulated instrument to instrumentConnected. disable reverses
 * this by removing the instrument's transport registration by name, shutting it down, clearing the
 * reference and reporting DISABLED.
 */
package com.jalrivio.ruskin.server.transports.simulated;

import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.simulated.SimulatedGen4Instrument;
import com.jalrivio.ruskin.server.transports.SimulatedTransport;
import com.jalrivio.ruskin.server.transports.TransportEnum;

import java.util.Optional;

/**
 * Transport used to get the stream of simulated instruments
 * @see {@link SimulatedTransport}
 */
public class SimulatedGen4Transport extends SimulatedTransport {
	private final Gen4Description description;

	public SimulatedGen4Transport(Gen4Description description, int simulationIndex) {
		super(simulationIndex);
		this.description = description;
		this.enable();
	}

	@Override
	public void disable() {
		// Repeated disable calls stop here, so removal and shutdown happen at most once per
		// enable.
		if (!isEnabled) {
			return;
		}
		isEnabled = false;
		Optional.ofNullable(instrument).ifPresent(this::removeInstrument);
		instrument = null;
		setStatus(TransportEnum.DISABLED);
	}

	@Override
	public void enable() {
		isEnabled = true;
		setStatus(TransportEnum.ENABLED);
		instrumentConnected(new SimulatedGen4Instrument(description, this));
	}

	private void removeInstrument(IProtocol instrument) {
		RBRManager.removeTransport(instrument.getInstrumentName());
		instrument.shutdown();
	}
}
