package com.jalrivio.ruskin.ui.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Listener registration as the instrument pages use it: typed listeners back, one entry per
 * instance, never null.
 */
@SuppressWarnings("deprecation")
public class ListenerManagerTest {

	@Test
	public void listenersComeBackTypedAndByIdentity() {
		ListenerManager<StringBuilder> manager = new ListenerManager<>();
		assertNotNull(manager.getListeners());
		assertTrue(manager.getListeners().isEmpty());

		StringBuilder first = new StringBuilder("x");
		StringBuilder equalButDistinct = new StringBuilder("x");
		manager.addListenerObject(first);
		manager.addListenerObject(first);
		manager.addListenerObject(equalButDistinct);

		assertTrue(manager.isListenerAttached());
		List<StringBuilder> listeners = manager.getListeners();
		assertEquals(2, listeners.size());
		assertSame(first, listeners.get(0));
		assertSame(equalButDistinct, listeners.get(1));

		manager.clearListeners();
		assertFalse(manager.isListenerAttached());
		assertTrue(manager.getListeners().isEmpty());
	}
}
