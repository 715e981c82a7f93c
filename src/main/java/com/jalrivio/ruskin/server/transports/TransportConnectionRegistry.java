/*
 * Keeps a list of registered serial IDs with no duplicates or nulls; the first ID added to an
 * empty list becomes both CPU and owner, and ownership can later move among registered IDs.
 */
package com.jalrivio.ruskin.server.transports;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class TransportConnectionRegistry {
	private String cpuSerialId = null;
	private String ownerSerialId = null;
	private final List<String> registry = new ArrayList<>();

	public synchronized void add(final String serialId) {
		if (serialId != null && !registry.contains(serialId)) {
			// E.g. add("A") then add("B") leaves A as both CPU and owner; cpuSerialId is never
			// cleared, only replaced when an ID is added to an empty list.
			if (registry.isEmpty()) {
				this.cpuSerialId = serialId;
				this.ownerSerialId = serialId;
			}
			registry.add(serialId);
		}
	}

	public synchronized Optional<String> getOwner() {
		return Optional.ofNullable(ownerSerialId);
	}

	public boolean isCpu(final String serialId) {

		if (serialId == null) {
			return false;
		}
		return serialId.equals(cpuSerialId);
	}

	public synchronized boolean isOwner(final String serialId) {

		if (serialId == null) {
			return false;
		}
		return serialId.equals(ownerSerialId);
	}

	public synchronized boolean remove(final String serialId) {
		if (serialId == null) {
			return false;
		}
		final boolean removed = registry.remove(serialId);
		if (removed && serialId.equals(ownerSerialId)) {
			ownerSerialId = null;
		}
		return removed;
	}

	public synchronized void setOwner(final String serialId) {
		// Null always clears the owner; otherwise only a registered ID differing from the current
		// owner is taken.
		if (serialId == null || !serialId.equals(this.ownerSerialId) && registry.contains(serialId)) {
			this.ownerSerialId = serialId;
		}
	}
}
