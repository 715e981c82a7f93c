/*
 * Detects a Cervello by sending the handler's detection command over the inherited port and
 * checking the reply; on a match it logs, builds a PhysicalCervello once, and reports success.
 */
package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.server.cervello.CervelloCommandHandler;
import com.jalrivio.ruskin.server.cervello.PhysicalCervello;
import com.jalrivio.ruskin.server.transports.ITransport;

import org.apache.log4j.Logger;

/** Cervello detector */
public class CervelloDetector extends RBRInstrumentDetector {
	private static final Logger LOG = Logger.getLogger(CervelloDetector.class);
	private final CervelloCommandHandler commandhandler;

	/** Creates a new detector. 
	 * @param transport the transport used to reach the instrument */
	public CervelloDetector(ITransport transport) {
		super(transport);
		commandhandler = new CervelloCommandHandler(portIO);
	}

	@Override
	public boolean detect(boolean rs485) {
		String response = commandhandler.detectionCommand();
		if (readCervelloDetails(response)) {
			LOG.info("Connected to Cervello");
			// A later successful detection keeps the first instance rather than replacing it.
			if (foundInstrument == null) 
				foundInstrument = new PhysicalCervello(transport, portIO);
			return true;
		} else return false;
	}

	private boolean readCervelloDetails(String id) {
		// The match is a case-sensitive substring test: a reply holding "cervello" passes, while
		// "Cervello" or a null (absent) reply fails.
		if (id == null || !id.contains("cervello")) return false;

		return true;
	}

}
