package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.transport.TransportAddedEvent;
import com.jalrivio.ruskin.common.events.transport.TransportRemovedEvent;

import java.util.HashSet;
import java.util.Set;

/**
* A pool of transports
*
*/
public class TransportsPool {
	/**
	 * Plain HashSet with no locking; getTransports() hands out this same set, so callers iterate
	 * it live.
	 */
	private final Set<ITransport> transports = new HashSet<>();

	/**
	 * Add a transport to the pool
	 * @param transport
	 */
	public void addTransport(final ITransport transport) {
		// Posts TransportAddedEvent only if the transport was not already in the set.
		if (transports.add(transport)) {
			// Posted only after the transport is in the set that getTransports() returns.
			new EventManager().post(new TransportAddedEvent(this, transport));
		}
	}

	/**
	 * Checks if the specified transport exists in the pool
	 * 
	 * @param name 
	 * 			  the name of the transport we are looking for
	 * @return true if the transport exists, false otherwise
	 */
	public boolean contains(final String name) {
		// Uses the same loose matching as getTransportByName(), so a transport with a different
		// full name can count as present.
		if (this.getTransportByName(name) != null) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Checks if the specified instrument exists in the pool
	 * 
	 * @param instrName 
	 * 			  the name of the instrument we are looking for
	 * @return true if the transport exists, false otherwise
	 */
	public boolean containsInstrument(final String instrName) {
		if(this.getTransportByInstrumentName(instrName) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the transport associated to a given instrument
	 * 
	 * @param instrName
	 * 			  the name of the instrument
	 * @return the transport associated to a given instrument
	 */
	public ITransport getTransportByInstrumentName(final String instrName) {
		for (final ITransport transport : this.getTransports()) {
			// Compares the instrument name, not the transport name, by the same rule; null entries
			// are skipped.
			if (transport != null && this.isTransportMatching(instrName, transport.getInstrumentName(), transport.getSerialId())) {
				return transport;
			}
		}
		return null;
	}

	/**
	 * Get the transport assoctiated with this name
	 * @param name the name to search for
	 * @return the transport, or null if not found
	 */
	public ITransport getTransportByName(final String name) {
		// Returns the first match in set iteration order, which is not fixed if several transports
		// match.
		for (final ITransport transport : this.getTransports()) {
			if (transport != null && this.isTransportMatching(name, transport.getName(), transport.getSerialId())) {
				return transport;
			}
		}
		return null;
	}
	
	public CervelloTransport getCervelloTransport() {
		// Returns the first one in set order; when there are several, which one is not fixed.
		for(final ITransport transport: this.getTransports()) {
			if(transport instanceof CervelloTransport) {
				return (CervelloTransport) transport;
			}
		}
		return null;
	}

	/**
	 * @return the transports
	 */
	public Set<ITransport> getTransports() {
		return transports;
	}

	/**
	 * Remove a transport from the pool - this will call disable on the transport
	 * @param transport
	 */
	public void removeTransport(final ITransport transport) {
		this.removeTransport(transport, true);
	}

	/**
	 * Removes the specified transport from the pool. Sends a 
	 * {@code TransportRemovedEvent} if successful.
	 * 
	 * @param transport
	 *            the transport to be removed
	 * @param disable
	 * 			  {@code true} if the transport needs to be disabled.
	 */
	public void removeTransport(final ITransport transport, final boolean disable) {
		if (transport == null) {
			return;
		}
		
		if (transports.remove(transport)) {
			// The event is posted only if the transport was actually in the pool, but disable
			// still runs either way.
			new EventManager().post(new TransportRemovedEvent(this, transport));
		}
		if (disable) {
			transport.disable();
		}
	}

	/**
	 * Remove a transport from the pool - this will call disable on the transport
	 * @param name
	 */
	public void removeTransport(final String name) {
		// The loose name match can pick a transport whose full name differs but whose first word
		// and serial fit.
		final ITransport transport = this.getTransportByName(name);
		if (transport != null) {
			this.removeTransport(transport);
		}
	}

	/**
	 * Remove a transport from the pool
	 * @param name
	 * @param disable
	 * 			{@code true} if the transport needs to be disabled.
	 */
	public void removeTransport(final String name, final boolean disable) {
		final ITransport transport = this.getTransportByName(name);
		if (transport != null) {
			this.removeTransport(transport, disable);
		}
	}
	
	/**
	 * Matches on exact name, or on the same first space-separated word plus the input containing
	 * the serial. Example: input "RBR 12345" matches name "RBR solo" with serial "12345".
	 */
	private boolean isTransportMatching(final String input, final String transportName, final String serial) {
		// A null input or name never matches. An empty serial lets any input with the same first
		// word match: "RBR" matches "RBR duo" with serial "". A null serial throws
		// NullPointerException from contains(), but only once the first words are equal.
		if (transportName != null && input != null) {
			if (transportName.equals(input) ||
					(transportName.split(" ")[0].equals(input.split(" ")[0]) && input.contains(serial))) {
				return true;
			}
		}
		return false;
	}

}
