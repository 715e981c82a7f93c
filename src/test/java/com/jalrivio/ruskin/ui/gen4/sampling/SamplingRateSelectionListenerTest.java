/*
 * A Gen4 client model stub offers 1, 4 and 8 Hz, has tides and no waves, and returns one
 * continuous schedule for any label. The combo is filled with the names of the rates offered for
 * continuous mode, and the listener under test is attached to it. Entry 1 is picked and the
 * schedule's stored period is checked.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Fast sampling rate combo: the rate picked in the combo is the one stored in the schedule.
 */
class SamplingRateSelectionListenerTest {

	@Test
	void storesTheRatePickedFromTheOfferedRates() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		System.setProperty(Application.TEST_MODE, "true");
		Shell shell = new Shell(Display.getDefault());
		try {
			// Starts at a period of 1000, so a stored change shows as a different value.
			SamplingSchedule schedule = new ContinuousSamplingSchedule("continuous", 1000L);
			// a tide-only instrument whose fast rates are 4 Hz and 8 Hz: continuous sampling offers 1 Hz and 2 Hz
			Gen4ClientModel instrument = new Gen4ClientModel(null, new HashMap<>()) {
				@Override
				public SubSecondPeriod[] getSupportedRates() {
					return new SubSecondPeriod[] { SubSecondPeriod.ONE_HZ, SubSecondPeriod.FOUR_HZ, SubSecondPeriod.EIGHT_HZ };
				}

				@Override
				public boolean hasTides() {
					return true;
				}

				@Override
				public boolean hasWaves() {
					return false;
				}

				// Returns the same schedule whatever the label, so the listener writes into this
				// object.
				@Override
				public SamplingSchedule getSamplingSchedule(String label) {
					return schedule;
				}

				@Override
				public String getSerialID() {
					return "000001";
				}
			};
			// This is the project's own Combo class, not SWT's.
			Combo rates = new Combo(shell, SWT.READ_ONLY);
			// The items come, in order, from the rates the model offers for continuous sampling.
			rates.setItems(Arrays.stream(instrument.getSupportedRates(SamplingMode.CONTINUOUS)).map(SubSecondPeriod::getName)
					.toArray(String[]::new));
			rates.addSelectionListener(new SamplingRateSelectionListener(instrument, "continuous"));

			// Index 1 is 2 Hz, according to the comment above, and 1000 divided by 2 gives the
			// expected period of 500; the listener is notified explicitly.
			rates.select(1);
			rates.notifyListeners(SWT.Selection, new Event());

			assertEquals(500L, schedule.getMeasurementPeriod());
		} finally {
			shell.dispose();
		}
	}
}
