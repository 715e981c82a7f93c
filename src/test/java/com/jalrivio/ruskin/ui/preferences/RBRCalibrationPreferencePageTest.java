/*
 * Opens RBRCalibrationPreferencePage, sets the scale field to the stored temperature calibration
 * graph range plus 1 and types "1,3" as the immersion coefficient. OK must fail with an error
 * message, and the stored range must stay unchanged, so a failed OK saves none of the fields. The
 * finally block restores the range.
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
 * Calibration page: a number that does not parse is refused on OK.
 */
class RBRCalibrationPreferencePageTest {

	@Test
	void unparseableImmersionCoefficientIsShownAndSavesNothing() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		double range = RBRPreferences.getTemperatureCalibrationGraphVerticalRange();
		Shell shell = new Shell(Display.getDefault());
		try {
			RBRCalibrationPreferencePage page = new RBRCalibrationPreferencePage();
			page.createControl(shell);
			text(page, "scale").setText(Double.toString(range + 1));
			// The comma decimal separator makes this value unparseable, which is the input the
			// page must refuse.
			text(page, "immersionCoefficient").setText("1,3");
			assertFalse(page.performOk());
			assertNotNull(page.getErrorMessage());
			assertEquals(range, RBRPreferences.getTemperatureCalibrationGraphVerticalRange());
		} finally {
			shell.dispose();
			// Restores the range read at the start, in case performOk stored the scale.
			RBRPreferences.setTemperatureCalibrationGraphVerticalRange(range);
		}
	}

	private static Text text(Object page, String name) throws Exception {
		Field field = page.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (Text) field.get(page);
	}
}
