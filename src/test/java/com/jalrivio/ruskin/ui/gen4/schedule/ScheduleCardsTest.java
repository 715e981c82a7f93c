/*
 * Builds the schedule cards on a description with two continuous schedules, then adds a third. It
 * sends two settings-changed events before the deferred rebuild can run, drains the event queue,
 * and checks that the shell holds a single scrolled container with three cards.
 */
package com.jalrivio.ruskin.ui.gen4.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.HashMap;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Schedule cards of the summary view: rebuilt when the instrument's schedules change.
 */
class ScheduleCardsTest {

	@Test
	void twoSettingsChangesBeforeTheRebuildGiveOneSetOfCards() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		System.setProperty(Application.TEST_MODE, "true");
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			Gen4Description description = new Gen4Description();
			description.getSamplingSchedules().add(new ContinuousSamplingSchedule("first", 1000L));
			description.getSamplingSchedules().add(new ContinuousSamplingSchedule("second", 1000L));
			Gen4ClientModel instrument = new Gen4ClientModel(null, new HashMap<>()) {
				@Override
				public Gen4Description getDescription() {
					return description;
				}

				@Override
				public String getSerialID() {
					return "000001";
				}
			};
			// The cards are built while the description has two schedules.
			ScheduleCards cards = new ScheduleCards(shell, instrument);
			// The third schedule is added after the build, so only a rebuild can show it.
			description.getSamplingSchedules().add(new ContinuousSamplingSchedule("third", 1000L));

			// both events are handled before the deferred rebuild runs
			cards.handleCalibrationScheduleAdded(new InstrumentSettingsChangedEvent(instrument));
			cards.handleCalibrationScheduleAdded(new InstrumentSettingsChangedEvent(instrument));
			// Drains the event queue so the deferred rebuild runs.
			while (display.readAndDispatch()) {
			}

			// The shell's first child holds the card containers. Exactly one ScrolledComposite
			// with three children means the two events did not build two sets of cards.
			Control[] containers = ((Composite) shell.getChildren()[0]).getChildren();
			assertEquals(1, containers.length);
			assertEquals(3, ((Composite) ((ScrolledComposite) containers[0]).getContent()).getChildren().length);
		} finally {
			shell.dispose();
		}
	}
}
