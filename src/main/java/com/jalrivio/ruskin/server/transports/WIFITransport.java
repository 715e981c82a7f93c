/*
 * A TCP/IP transport that keeps the connected instrument's protocol, initialises it and reports
 * CONNECTED with the instrument's name. On disconnect it clears the instrument field, asks the
 * manager to remove this transport by name, then enables itself again.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.RBRManager;

public class WIFITransport extends TCPIPTransport {
	IProtocol connectedInstrument;

	public WIFITransport(String host, Integer port) {
		super(host, port);
	}

	@Override
	public String getInstrumentName() {
		return (this.connectedInstrument == null) ? null : this.connectedInstrument.getInstrumentName();
	}

	@Override
	public void instrumentConnected(IProtocol instrument) {
		this.connectedInstrument = instrument;
		instrument.initialise();
		this.setStatus(TransportEnum.CONNECTED, instrument.getInstrumentName());
	}

	@Override
	public void instrumentDisconnected() {
		this.instrument = null;
		RBRManager.getInstance().removeTransportByName(this.getName());
		this.enable();
	}
}
