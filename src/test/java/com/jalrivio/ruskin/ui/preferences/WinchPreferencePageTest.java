/*
 * Runs two tests on WinchPreferencePage. The first checks that Restore Defaults puts the default
 * move period into the movingThreadPeriod field, even when a different value is stored. The second
 * checks that an unparseable period makes OK fail with an error message and leaves the stored
 * instrument port unchanged, although the port field was validly changed. Each test restores the
 * preference it touched in finally.
 */
package com.jalrivio.ruskin.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.winch.WinchPreferences;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Winch page: Restore Defaults shows the defaults, and a number that does not parse is refused on OK.
 */
class WinchPreferencePageTest {

	@Test
	void restoreDefaultsShowsTheDefaultNotTheStoredValue() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		int period = WinchPreferences.getMovePeriodMillis();
		Shell shell = new Shell(Display.getDefault());
		try {
			// Storing the default plus 1 before the page exists makes the stored value and the
			// default differ, so the field shows the default only if performDefaults sets it.
			WinchPreferences.setMovePeriodMillis(WinchPreferences.MOVE_PERIOD_MILLIS_DEFAULT + 1);
			WinchPreferencePage page = new WinchPreferencePage();
			page.createControl(shell);
			page.performDefaults();
			// The field text must equal the default formatted with String.valueOf.
			assertEquals(String.valueOf(WinchPreferences.MOVE_PERIOD_MILLIS_DEFAULT), text(page, "movingThreadPeriod").getText());
		} finally {
			shell.dispose();
			WinchPreferences.setMovePeriodMillis(period);
		}
	}

	@Test
	void unparseableNumberKeepsThePageOpenAndSavesNothing() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		int port = WinchPreferences.getCervelloInstrumentPort();
		Shell shell = new Shell(Display.getDefault());
		try {
			WinchPreferencePage page = new WinchPreferencePage();
			page.createControl(shell);
			text(page, "associatedInstrumentPort").setText(Integer.toString(port + 1));
			// "1 00" has an inner space, so it does not parse as an integer.
			text(page, "movingThreadPeriod").setText("1 00");
			assertFalse(page.performOk());
			assertNotNull(page.getErrorMessage());
			// The port field held the stored port plus 1, so an unchanged stored port shows that
			// the failed OK saved nothing.
			assertEquals(port, WinchPreferences.getCervelloInstrumentPort());
		} finally {
			shell.dispose();
			WinchPreferences.setCervelloInstrumentPort(port);
		}
	}

	private static Text text(Object page, String name) throws Exception {
		Field field = page.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (Text) field.get(page);
	}
}
