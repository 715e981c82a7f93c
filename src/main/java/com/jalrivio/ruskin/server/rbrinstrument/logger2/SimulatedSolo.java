package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.SimulatedInstrument;
import com.jalrivio.ruskin.server.transports.ITransport;

import org.apache.log4j.Logger;

/**
 * Class used to generate simulated signals and device replies for L2-like loggers.
 * 
 * Uses data contained in a description object.
 */
public class SimulatedSolo extends SimulatedInstrument {
	
	@SuppressWarnings("unused") private static final Logger LOG = Logger.getLogger(SimulatedSolo.class);

	/**
	 * All other replies come from the inherited simulated behaviour over the given description.
	 */
	public SimulatedSolo(L2Description description, ITransport _transport) {
		super(description, _transport);
	}

	@Override
	public int[] updateChannelStatus() throws InstrCommException {
		// Returns null rather than an array, so callers must handle a null channel status from
		// this simulator.
		return null;
	}
}
