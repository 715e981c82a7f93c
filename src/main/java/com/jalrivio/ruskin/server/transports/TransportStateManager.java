/*
 * Holds one transport state and makes every change pass through BUSY. From CPU, PASSTHROUGH or
 * UNKNOWN the only allowed target is BUSY, and BUSY may go to any state except itself.
 */
package com.jalrivio.ruskin.server.transports;

import java.util.EnumSet;

public class TransportStateManager {

	private TransportState state = TransportState.UNKNOWN;

	public synchronized TransportState getState() {
		return this.state;
	}

	public boolean isAvailable() {
		return getState() == TransportState.CPU;
	}

	public synchronized void transitionTo(TransportState newState) {
		// A rejected change, such as CPU to CPU, throws and leaves the state as it was.
		if(!allowedTransitions(this.state).contains(newState)) {
			throw new IllegalStateException(String.format("Cannot transition from %s to %s", this.state, newState));
		}

		this.state = newState;
	}

	private EnumSet<TransportState> allowedTransitions(TransportState from) {
		return switch(from) {
			case CPU, PASSTHROUGH, UNKNOWN -> EnumSet.of(TransportState.BUSY);
			case BUSY -> EnumSet.of(TransportState.CPU, TransportState.PASSTHROUGH, TransportState.UNKNOWN);
		};
	}
}
