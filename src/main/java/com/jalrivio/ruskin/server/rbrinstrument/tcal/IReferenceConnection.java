package com.jalrivio.ruskin.server.rbrinstrument.tcal;

/**
 * Declares closing a reference connection and asking whether it is connected.
 */
public interface IReferenceConnection {
	
	public void close();
	public boolean isConnected();
}
