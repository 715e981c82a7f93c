/*
 * Builds a ValveControlWidget in a new shell and checks that its two manual position radio buttons
 * stay disabled while the widget is disabled, even after setManualPositionAllowed(true), and
 * become enabled once the widget is enabled again. The buttons are read from private fields
 * through the button helper.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Valve panel of the configuration page: while the page disables it, the manual position radios are disabled too,
 * also when a finished manual move allows manual positioning again.
 */
class ValveControlWidgetTest {
	@Test
	void manualPositionsFollowTheWidgetsEnabledState() throws Exception {
		// Skips the test when the DISPLAY environment variable is unset, so runs without a display
		// skip instead of failing when the Shell is created.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Shell shell = new Shell(Display.getDefault());
		try {
			ValveControlWidget widget = new ValveControlWidget(shell, SWT.NONE, new ValveParameters(true));
			Button atmospheric = button(widget, "atmosphericPositionButton");
			Button marine = button(widget, "marinePositionButton");

			widget.setEnabled(false);
			assertFalse(atmospheric.getEnabled());
			assertFalse(marine.getEnabled());
			// The order is the case under test: the widget is disabled first, then manual
			// positioning is allowed, and the allow must not re-enable the radios.
			widget.setManualPositionAllowed(true);
			assertFalse(atmospheric.getEnabled());
			assertFalse(marine.getEnabled());

			// Re-enabling after the allow turns both radios on, so the earlier false results came
			// from the widget's state.
			widget.setEnabled(true);
			assertTrue(atmospheric.getEnabled());
			assertTrue(marine.getEnabled());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Looks the Button up by declared field name; a renamed field makes getDeclaredField throw
	 * NoSuchFieldException and fails the test.
	 */
	private static Button button(ValveControlWidget widget, String name) throws ReflectiveOperationException {
		Field f = ValveControlWidget.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Button) f.get(widget);
	}
}
