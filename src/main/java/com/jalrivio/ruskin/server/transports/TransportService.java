/*
 * Coordinates control of one transport among listeners. A registry of serial IDs tracks ownership,
 * a state manager guards state changes, and a volatile field records the thread running a
 * passthrough session. setState validates the transition first, so a rejected change throws before
 * any listener is told. Then every listener is told the owner's serial ID, with the owner called
 * last; no listener is called while no owner is set.
 */
package com.jalrivio.ruskin.server.transports;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class TransportService {

	private final ITransport transport;
	private final TransportConnectionRegistry registry = new TransportConnectionRegistry();
	private final TransportStateManager stateManager = new TransportStateManager();
	private final List<TransportControlListener> listeners = new ArrayList<>();

	private volatile Thread passthroughSessionThread;

	public TransportService(ITransport transport) {
		this.transport = transport;
	}

	public void addTransportControl(TransportControlListener listener) {
		if(listener == null) {
			return;
		}
		this.registry.add(listener.getSerialID());
		this.listeners.add(listener);
	}

	public void beginPassthroughSession() {
		passthroughSessionThread = Thread.currentThread();
	}

	public void endPassthroughSession() {
		passthroughSessionThread = null;
	}

	public TransportState getState() {
		return stateManager.getState();
	}

	public synchronized ITransport getTransport() {
		return transport;
	}

	public boolean hasActivePassthroughSession() {
		// Reading the volatile field once keeps the null check and isAlive on the same thread
		// object, even if endPassthroughSession runs at the same time.
		var session = passthroughSessionThread;
		return session != null && session.isAlive();
	}

	public boolean isAvailable() {
		return stateManager.isAvailable();
	}

	protected void notifyTransportChange() {
		var ownerSerialId = registry.getOwner().orElse(null);
		if(ownerSerialId == null) {
			return;
		}
		Predicate<TransportControlListener> isOwner = listener -> listener.getSerialID().equals(ownerSerialId);
		// Comparing Booleans orders false before true, so the owner is called last; the sort is
		// stable, so the others keep their registration order.
		this.listeners
				.stream()
			    .sorted(Comparator.comparing(isOwner::test))
			    .forEach(l -> l.transitionTransportControl(ownerSerialId));
	}

	public boolean isCpu(String serialId) {
		return registry.isCpu(serialId);
	}

	public boolean isOwner(String serialId) {
		return registry.isOwner(serialId);
	}

	public void setOwner(String serialId) {
		registry.setOwner(serialId);
	}

	public void setState(TransportState state) {
		stateManager.transitionTo(state);
		notifyTransportChange();
	}
}
