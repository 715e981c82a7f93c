/*
 * Opens MS310PreferencePage, sets the avgSampleSize field to the stored averaging time plus 1 and
 * empties the graph limit. OK must fail with an error message, and the stored averaging time must
 * stay unchanged. A valid edit next to an empty one checks that nothing is saved on a failed OK.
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
 * MS310 page: an empty number is refused on OK.
 */
class MS310PreferencePageTest {

	@Test
	void emptyNumberIsShownAndSavesNothing() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		int averagingTime = RBRPreferences.getMS310AveragingTime();
		Shell shell = new Shell(Display.getDefault());
		try {
			MS310PreferencePage page = new MS310PreferencePage();
			page.createControl(shell);
			text(page, "avgSampleSize").setText(Integer.toString(averagingTime + 1));
			// The empty string is the invalid input here.
			text(page, "graphLimit").setText("");
			assertFalse(page.performOk());
			assertNotNull(page.getErrorMessage());
			assertEquals(averagingTime, RBRPreferences.getMS310AveragingTime());
		} finally {
			shell.dispose();
			// Puts the value read at the start back, in case performOk stored it.
			RBRPreferences.setMS310AveragingTime(averagingTime);
		}
	}

	private static Text text(Object page, String name) throws Exception {
		Field field = page.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (Text) field.get(page);
	}
}
