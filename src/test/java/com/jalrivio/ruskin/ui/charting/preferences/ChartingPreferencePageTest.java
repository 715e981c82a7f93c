/*
 * Checks that Restore Defaults on the charting preference page turns the group-axis box back on
 * and the three quartz hide boxes off. Each box is flipped through its private field, then
 * defaults and OK are pressed and the saved preferences are read. The four preferences are read
 * first and written back in finally, so the stored values end as they began; the test is skipped
 * without a display.
 */
package com.jalrivio.ruskin.ui.charting.preferences;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Charting page: Restore Defaults resets every box that OK saves.
 */
class ChartingPreferencePageTest {

	@Test
	void restoreDefaultsResetsTheGroupAxisAndQuartzBoxes() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		boolean group = RBRPreferences.isGroupSimilarChannelsAxis();
		boolean period = RBRPreferences.isHideQuartzPeriodChannels();
		boolean pressure = RBRPreferences.isHideQuartzPressureChannels();
		boolean temperature = RBRPreferences.isHideQuartzTemperatureChannels();
		Shell shell = new Shell(Display.getDefault());
		try {
			ChartingPreferencePage page = new ChartingPreferencePage();
			page.createControl(shell);
			// Each box is set to the opposite of what the assertions expect, so a box that Restore
			// Defaults leaves alone fails its assertion.
			button(page, "defaultExpandChannelsAxis").setSelection(false);
			button(page, "quartzPeriodButton").setSelection(true);
			button(page, "quartzPressureButton").setSelection(true);
			button(page, "quartzTemperatureButton").setSelection(true);
			page.performDefaults();
			// OK saves the boxes, so the assertions read what the page stored rather than the
			// widget state.
			page.performOk();
			assertTrue(RBRPreferences.isGroupSimilarChannelsAxis());
			assertFalse(RBRPreferences.isHideQuartzPeriodChannels());
			assertFalse(RBRPreferences.isHideQuartzPressureChannels());
			assertFalse(RBRPreferences.isHideQuartzTemperatureChannels());
		} finally {
			shell.dispose();
			RBRPreferences.setGroupSimilarChannelsAxis(group);
			RBRPreferences.setHideQuartzPeriodChannels(period);
			RBRPreferences.setHideQuartzPressureChannels(pressure);
			RBRPreferences.setHideQuartzTemperatureChannels(temperature);
		}
	}

	/**
	 * Reads a private Button field of the page by name; a renamed field makes getDeclaredField
	 * throw NoSuchFieldException.
	 */
	private static Button button(ChartingPreferencePage page, String name) throws Exception {
		Field field = ChartingPreferencePage.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Button) field.get(page);
	}
}
