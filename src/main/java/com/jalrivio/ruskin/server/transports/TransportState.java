/*
 * States a transport can be in; TransportStateManager starts at UNKNOWN.
 */
package com.jalrivio.ruskin.server.transports;

public enum TransportState {
	CPU,
	PASSTHROUGH,
	BUSY,
	UNKNOWN;
}
