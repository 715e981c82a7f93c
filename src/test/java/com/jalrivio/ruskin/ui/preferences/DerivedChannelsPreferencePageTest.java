/*
 * Fills DerivedChannelsPreferencePage with a changed atmospheric pressure and a density written
 * with a comma, then presses OK. performOk must return false and set an error message, and the
 * stored atmospheric pressure must keep its old value. Changing a valid field as well shows that
 * nothing is saved when any one field fails. The finally block writes the original pressure back.
 */
package com.jalrivio.ruskin.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Derived channels page: a number that does not parse is refused on OK.
 */
class DerivedChannelsPreferencePageTest {

	@Test
	void unparseableNumberKeepsThePageOpenAndSavesNothing() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		double atmosphericPressure = RBRPreferences.getAtmosphericPressure();
		Shell shell = new Shell(Display.getDefault());
		try {
			DerivedChannelsPreferencePage page = new DerivedChannelsPreferencePage();
			page.createControl(shell);
			// The current value plus 1, so a saved pressure would differ from the one read before.
			text(page, "atmP").setText(Double.toString(atmosphericPressure + 1));
			// "1,02" uses a comma as the decimal separator, and the page must reject it as
			// unparseable.
			text(page, "density").setText("1,02");
			assertFalse(page.performOk());
			assertNotNull(page.getErrorMessage());
			assertEquals(atmosphericPressure, RBRPreferences.getAtmosphericPressure());
		} finally {
			shell.dispose();
			RBRPreferences.setAtmosphericPressure(atmosphericPressure);
		}
	}

	/**
	 * Looks the field up on the page's runtime class, which here is the page class itself.
	 */
	private static Text text(Object page, String name) throws Exception {
		Field field = page.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (Text) field.get(page);
	}
}
