package com.jalrivio.ruskin.server.rbrinstrument.mlm;

/**
 * Simple class created to run the connectToInstrument in a thread.
 * Just encapsulates the call to the method and starts it in a separate thread 
 */
public class ConnectToRBRInstrumentThread extends Thread {
	
	/**
	 * Timeout passed to connectToInstrument; its unit is whatever that method expects.
	 */
	private final Integer loggerConnectTimeout = 6000;
	RBRPhysicalMLM instrument;
	String channel;
	
	/**
	 * Package-private, so only classes in this package can create it; the caller must still call
	 * start().
	 */
	ConnectToRBRInstrumentThread(final RBRPhysicalMLM instrument, final String channel) {
		this.instrument = instrument;
		this.channel = channel;
	}
	
	@Override
	public void run() {
		// Any result of the connect call is not kept, so callers must check the instrument's state
		// afterwards.
		instrument.connectToInstrument(channel, loggerConnectTimeout);
	}
	
}
