package com.jalrivio.ruskin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A list of {@link ManagedObject}s that can be compared with another version of itself by managed
 * ID: which objects were added, removed or changed.
 */
public class ManagedList<T extends ManagedObject> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the object with the given managed ID, or null if this list holds none
	 */
	public T getById(int managedId) {
		// Null entries are skipped.
		return stream().filter(o -> o != null && o.getManagedId() == managedId).findFirst().orElse(null);
	}

	/**
	 * @return the objects of this list whose managed ID is not in {@code original}
	 */
	public List<T> getAdded(List<T> original) {
		final Set<Integer> ids = idsOf(original);
		return stream().filter(o -> !ids.contains(o.getManagedId())).collect(Collectors.toList());
	}

	/**
	 * @return the objects of {@code original} whose managed ID is not in this list
	 */
	public List<T> getRemoved(List<T> original) {
		final Set<Integer> ids = idsOf(this);
		return original.stream().filter(o -> !ids.contains(o.getManagedId())).collect(Collectors.toList());
	}

	/**
	 * @return the objects of this list that are also in {@code original} (same managed ID) but
	 *         differ from it
	 */
	public List<T> getUpdated(List<T> original) {
		final List<T> updated = new ArrayList<>();
		for (final T object : this) {
			for (final T originalObject : original) {
				if (originalObject.getManagedId() == object.getManagedId()) {
					// ManagedObject's own equals compares only IDs, so changes are found only for
					// subclasses whose equals also compares content.
					if (!Objects.equals(originalObject, object)) {
						updated.add(object);
					}
					// Only the first object of original with this ID is compared.
					break;
				}
			}
		}
		return updated;
	}

	/**
	 * Makes this list a managed version of {@code other}: an object whose managed ID is not in
	 * {@code other} takes the ID of the object at the same position there (unless this list
	 * already uses that ID). Objects copied from {@code other} keep their IDs.
	 */
	public void refresh(List<T> other) {
		final Set<Integer> otherIds = idsOf(other);
		// Positions past the end of the shorter list are left alone.
		final int count = Math.min(size(), other.size());
		for (int i = 0; i < count; i++) {
			final int otherId = other.get(i).getManagedId();
			// Example: this [a(7), b(9)], other [x(3), b(9)]: a takes 3, and b keeps 9 because
			// other has it. The second test keeps two objects of this list from sharing an ID.
			if (!otherIds.contains(get(i).getManagedId()) && getById(otherId) == null) {
				get(i).setManagedId(otherId);
			}
		}
	}

	private static Set<Integer> idsOf(List<? extends ManagedObject> list) {
		return list.stream().map(ManagedObject::getManagedId).collect(Collectors.toSet());
	}
}
