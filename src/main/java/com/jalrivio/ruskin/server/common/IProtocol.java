package com.jalrivio.ruskin.server.common;

/**
 * Represents a connected instrument on a specific protocol in the server.
 *
 */
public interface IProtocol {

	/**
	 * @return the instruments name that appears in the transports pool
	 */
	String getInstrumentName();

	/**
	 * @return the name that appears in the catalogue and descriptions <br>
	 * For Example: CALIR.EVALUATION
	 */
	default String getServiceName() {
		// By default the service name is the same as the instrument name. Override this where the
		// catalogue uses a dotted form such as CALIR.EVALUATION.
		return getInstrumentName(); 
	}

	default String getSerialID() {
		// An empty string means no serial ID is known. It is never null by default.
		return "";
	}
	
	/**
	 * Initialises the protocol model. <br>
	 * This is the time for loading any runtime information such as calibration constants.
	 */
	void initialise();

	/**
	 * Any model checking that the connection instance is still valid and that the instrument model has not changed will occur here. <br>
	 * For example: the ASN checks the model from last time to the model from now and if it has changed then it will reset the transport
	 * 
	 */
	boolean isConnected();

	/**
	 * Will be called when this instrument is removed from the pool<br>
	 * If the instrument is polled then it should cleanup and stop running once this is called.
	 */
	void shutdown();

}
