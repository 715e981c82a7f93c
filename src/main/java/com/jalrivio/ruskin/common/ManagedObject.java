package com.jalrivio.ruskin.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An object held in a {@link ManagedList}. Each new instance gets a unique managed ID; copies keep
 * the ID of the object they were made from, so an edited copy can be matched with its original
 * (see {@link ManagedList#getUpdated(java.util.List)}).
 */
public abstract class ManagedObject {

	/** Source of the managed IDs handed to new instances. */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	private int managedId;

	/**
	 * Creates a new object with a new managed ID.
	 */
	protected ManagedObject() {
		// The atomic counter gives distinct IDs to instances built on different threads; the first
		// is 1.
		this.managedId = NEXT_ID.getAndIncrement();
	}

	/**
	 * Creates a copy that shares the managed ID of {@code other}.
	 */
	protected ManagedObject(ManagedObject other) {
		this.managedId = other.managedId;
	}

	/**
	 * @return a copy of this object with the same managed ID
	 */
	public abstract ManagedObject copy();

	/**
	 * @return the ID that identifies this object and its copies
	 */
	public int getManagedId() {
		return managedId;
	}

	/**
	 * Gives this object the managed ID of another, so both are treated as the same managed object.
	 */
	void setManagedId(int managedId) {
		// Package-private, so only code in this package can reassign an ID.
		this.managedId = managedId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		// getClass rather than instanceof: objects of different subclasses are never equal, even
		// with the same ID.
		return managedId == ((ManagedObject) obj).managedId;
	}

	@Override
	public int hashCode() {
		// Hash from the ID alone, matching equals.
		return Integer.hashCode(managedId);
	}
}
