package com.jalrivio.ruskin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Matching two versions of a list by managed ID: what was added, removed and changed.
 */
class ManagedListTest {

	/** A minimal managed object whose state is a label. */
	private static final class Item extends ManagedObject {
		/**
		 * Not final, so a test can relabel a copy in place.
		 */
		private String label;

		Item(String label) {
			this.label = label;
		}

		/**
		 * The copy keeps the original's managed ID, which is how the two lists are matched.
		 */
		Item(Item other) {
			super(other);
			this.label = other.label;
		}

		@Override
		public Item copy() {
			return new Item(this);
		}

		@Override
		public boolean equals(Object obj) {
			// Equal only with the same managed state and the same label, so a relabelled copy
			// counts as updated.
			return super.equals(obj) && ((Item) obj).label.equals(label);
		}

		@Override
		public int hashCode() {
			// Combines the same two parts as equals, keeping equal items' hashes equal.
			return super.hashCode() * 31 + label.hashCode();
		}
	}

	@Test
	void comparesAnEditedCopyWithItsOriginal() {
		final Item kept = new Item("kept");
		final Item renamed = new Item("old");
		final Item removed = new Item("removed");
		final ManagedList<Item> original = new ManagedList<>();
		original.addAll(List.of(kept, renamed, removed));

		final ManagedList<Item> edited = new ManagedList<>();
		original.forEach(i -> edited.add(i.copy()));
		// Only the copy is relabelled; the original still reads "old".
		edited.getById(renamed.getManagedId()).label = "new";
		edited.remove(edited.getById(removed.getManagedId()));
		final Item added = new Item("added");
		edited.add(added);

		assertEquals(List.of(added), edited.getAdded(original));
		// The removed item is reported as the original's object.
		assertEquals(List.of(removed), edited.getRemoved(original));
		assertEquals(1, edited.getUpdated(original).size());
		// The updated entry is the edited version, not the original.
		assertEquals("new", edited.getUpdated(original).get(0).label);
		assertNull(edited.getById(removed.getManagedId()));
	}

	@Test
	void refreshAdoptsIdsOnlyForObjectsNotFromTheOtherList() {
		final ManagedList<Item> other = new ManagedList<>();
		other.addAll(List.of(new Item("a"), new Item("b")));

		final ManagedList<Item> rebuilt = new ManagedList<>();
		final Item copied = other.get(0).copy();
		final Item recreated = new Item("b");
		rebuilt.addAll(List.of(copied, recreated));
		// After refresh, the recreated "b" carries the ID of the other list's "b" and nothing
		// counts as updated.
		rebuilt.refresh(other);

		assertEquals(other.get(0).getManagedId(), copied.getManagedId());
		assertEquals(other.get(1).getManagedId(), recreated.getManagedId());
		assertSame(recreated, rebuilt.getById(other.get(1).getManagedId()));
		assertEquals(List.of(), rebuilt.getUpdated(other));
	}
}
