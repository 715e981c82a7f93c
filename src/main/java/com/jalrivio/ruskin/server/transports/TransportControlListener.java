/*
 * Contract exposing a serial ID and accepting a control transition by ID.
 */
package com.jalrivio.ruskin.server.transports;

public interface TransportControlListener {
	String getSerialID();

	void transitionTransportControl(String serialId);
}
