/*
 * Builds the developer preference page inside a real SWT shell and fills two of its text fields,
 * found by reflection. One gets a changed log file size and the other an unparseable live plot
 * limit. The test checks that performOk refuses, sets an error message, and leaves the stored size
 * unchanged. The finally block disposes the shell and writes back the size read at the start.
 */
package com.jalrivio.ruskin.data.preferences;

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
 * Developer page: a number that does not parse is refused on OK.
 */
class DeveloperPreferencePageTest {

	@Test
	void unparseableNumberKeepsThePageOpenAndSavesNothing() throws Exception {
		// SWT needs a display, so the test is skipped where no DISPLAY variable is set.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		int fileSize = RBRPreferences.getLogFileSize();
		Shell shell = new Shell(Display.getDefault());
		try {
			DeveloperPreferencePage page = new DeveloperPreferencePage();
			page.createControl(shell);
			// One more than the stored size, so a partial save before the failing field would be
			// detected.
			text(page, "filesize").setText(Integer.toString(fileSize + 1));
			// "10k" cannot be parsed as an integer.
			text(page, "livePlotLimit").setText("10k");
			assertFalse(page.performOk());
			assertNotNull(page.getErrorMessage());
			assertEquals(fileSize, RBRPreferences.getLogFileSize());
		} finally {
			shell.dispose();
			RBRPreferences.setLogFileSize(fileSize);
		}
	}

	/**
	 * Reads a private field by name. Renaming the page's field raises NoSuchFieldException, and a
	 * non-Text field fails the cast.
	 */
	private static Text text(Object page, String name) throws Exception {
		Field field = page.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (Text) field.get(page);
	}
}
