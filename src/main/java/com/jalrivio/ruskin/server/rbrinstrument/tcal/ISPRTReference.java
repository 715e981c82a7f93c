package com.jalrivio.ruskin.server.rbrinstrument.tcal;

/**
 * Adds a per-channel temperature read to the reference connection contract.
 */
public interface ISPRTReference extends IReferenceConnection {
	public Double getTemperature(int channel);
}
