/*
 * Provides a simulated transport that owns one simulated ASN instrument built from the stored
 * description. The constructor calls enable at once, which marks the transport enabled, sets
 * ENABLED status and passes a new simulated instrument to instrumentConnected. disable undoes this
 * by dropping the instrument's transport registration, shutting the instrument down, clearing the
 * reference and reporting DISABLED.
 */
package com.jalrivio.ruskin.server.transports.simulated;

import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.simulated.SimulatedAsnInstrument;
import com.jalrivio.ruskin.server.transports.SimulatedTransport;
import com.jalrivio.ruskin.server.transports.TransportEnum;

import java.util.Optional;

/**
 * Transport used for simulated ASN.
 */
public class SimulatedAsnTransport extends SimulatedTransport {
	private final AsnDescription description;

	public SimulatedAsnTransport(AsnDescription description, int simulationIndex) {
		super(simulationIndex);
		this.description = description;
		this.enable();
	}

	@Override
	public void disable() {
		// A second disable returns here, so the removal and shutdown steps run at most once per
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
		instrumentConnected(new SimulatedAsnInstrument(description, this));
	}

	private void removeInstrument(IProtocol instrument) {
		RBRManager.removeTransport(instrument.getInstrumentName());
		instrument.shutdown();
	}
}
