package com.jalrivio.ruskin.server.common;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;

/**
 * Protocol models should extend this class to provide default methods for their protocols.
 *
 */
public abstract class ServerProtocolModel implements IProtocol,InstrumentServerModel {

	/**
	 * Every hook here is a no-op default, so protocol models override only the steps they need.
	 */
	@Override
	public void initialize() throws InstrCommException {
		
	}

	@Override
	public void instrumentFound() throws InstrCommException {
		
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void tearDownUI() {
		
	}

}
