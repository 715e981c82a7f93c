/*
 * Checks that a subscriber written as a method reference receives, through onNext, the save event
 * passed to it, using a shell as the event's source; the test is skipped without a display.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * A save subscriber is handed the save events published to it.
 */
class AnnotationSaveEventSubscriberTest {

	@Test
	void aSaveEventReachesTheSubscriber() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Shell shell = new Shell(Display.getDefault());
		try {
			List<EventObject> received = new ArrayList<>();
			// The method reference fills the subscriber's single abstract method, and the
			// assertion shows that onNext ends up adding the event to the list.
			AnnotationSaveEventSubscriber subscriber = received::add;
			AnnotationSaveEvent event = new AnnotationSaveEvent(shell, null, 0, 0);
			subscriber.onNext(event);
			assertEquals(List.of(event), received);
		} finally {
			shell.dispose();
		}
	}
}
