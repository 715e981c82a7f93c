/*
 * Builds the storage group on a client model stub whose selected schedule is a new continuous
 * schedule. It finds the store-in-memory box by its label text, and checks that the box follows
 * the schedule's flag before and after update().
 */
package com.jalrivio.ruskin.ui.gen4;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.gen4.StorageMode;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.HashMap;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Storage group of the summary view: the store-in-memory box shows the selected schedule's choice.
 */
class StorageGroupTest {

	@Test
	void storeInMemoryBoxFollowsTheSelectedSchedule() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		System.setProperty(Application.TEST_MODE, "true");
		Shell shell = new Shell(Display.getDefault());
		try {
			// a new schedule stores in memory
			SamplingSchedule schedule = new ContinuousSamplingSchedule("continuous", 1000L);
			// In the anonymous model, the schedule above is the selected one, the storage mode is
			// normal, the model is disabled, and there is no USB or serial streaming.
			StorageGroup group = new StorageGroup(shell, new Gen4ClientModel(null, new HashMap<>()) {
				@Override
				public SamplingSchedule getSelectedSamplingSchedule() {
					return schedule;
				}

				@Override
				public StorageMode getStorageMode() {
					return StorageMode.NORMAL;
				}

				@Override
				public boolean isEnabled() {
					return false;
				}

				@Override
				public boolean hasUSBStreaming() {
					return false;
				}

				@Override
				public boolean hasSerialStreaming() {
					return false;
				}
			});
			// Found by label text, so the search needs Messages to return the same string that the
			// group puts on the button.
			Button storeInMemory = find(shell, Messages.ScheduleComposite_STORE_IN_MEMORY);
			assertTrue(storeInMemory.getSelection());

			// The schedule object is changed directly, and update() must then read the new value
			// into the box.
			schedule.setStoreInMemory(false);
			group.update();
			assertFalse(storeInMemory.getSelection());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * A depth-first search through nested composites that returns the first Button whose text
	 * matches exactly, or null when none does. A null result makes the caller fail with
	 * NullPointerException.
	 */
	private static Button find(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText())) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button button = find((Composite) child, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
