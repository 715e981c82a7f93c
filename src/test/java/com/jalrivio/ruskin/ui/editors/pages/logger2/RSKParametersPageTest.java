/*
 * Writes a test RSK file and adds a raw download row for each of its datasets, so the dataset
 * reports download data. It reads the file back and builds the parameters tab on a shell. Expected
 * enabled states are taken from the stored depth equation, and then checked again after picking
 * the other equation and after revert. Finally the Verify listeners are removed so the latitude
 * field can be emptied, and the stored latitude is checked.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Current parameters tab of a downloaded RSK: density is editable only with the simplified depth equation, latitude
 * only with the seawater one; an emptied field keeps the last value.
 */
class RSKParametersPageTest {

	@TempDir
	Path dir;

	@Test
	void densityAndLatitudeFollowTheDepthEquation() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Path file = RskTestFiles.write(dir.resolve("cast.rsk"));
		// the raw download the dataset was built from
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
				Statement s = c.createStatement()) {
			// Adds one download row per dataset row, holding a single zero byte, so
			// hasDataInDownloadsTable returns true.
			s.executeUpdate("INSERT INTO download (datasetId, type, offset, data) SELECT id, 'data', 0, x'00' FROM dataset");
		}
		RSKDBReader reader = new RSKDBReader(file.toFile());
		reader.readData();
		RSKDataset ds = (RSKDataset) reader.getDataset();
		assertTrue(ds.hasDataInDownloadsTable());
		Shell shell = new Shell(Display.getDefault());
		try {
			RSKParametersPage page = new RSKParametersPage(null, new TabFolder(shell, SWT.NONE), ds);
			// Expectations are taken from the stored equation, so the test holds whichever
			// equation the file stores.
			boolean simple = ds.getUIParameters().getIsSimpleDepthEquation();
			assertEquals(simple, page.waterDensityText.getEnabled());
			assertEquals(!simple, page.latitudeText.getEnabled());

			// pick the other equation, then revert to the stored one
			Button other = (Button) field(page, simple ? "seawaterDepthRadioButton" : "simplifiedDepthRadioButton");
			Button stored = (Button) field(page, simple ? "simplifiedDepthRadioButton" : "seawaterDepthRadioButton");
			// Radio buttons set in code neither clear each other nor fire events, so both are set
			// by hand and the listener is notified.
			stored.setSelection(false);
			other.setSelection(true);
			other.notifyListeners(SWT.Selection, new Event());
			assertEquals(!simple, page.waterDensityText.getEnabled());
			((Button) field(page, "revertButton")).notifyListeners(SWT.Selection, new Event());
			assertEquals(simple, page.waterDensityText.getEnabled());
			assertEquals(!simple, page.latitudeText.getEnabled());

			// a field emptied with backspace (which verifyText lets through unchecked) keeps the last latitude
			Double latitude = ds.getUIParameters().getLatitude();
			for (Listener verify : page.latitudeText.getListeners(SWT.Verify)) {
				page.latitudeText.removeListener(SWT.Verify, verify);
			}
			// With no Verify listener left, setText empties the field and its modify handling runs
			// on "".
			page.latitudeText.setText("");
			assertEquals(latitude, ds.getUIParameters().getLatitude());
		} finally {
			shell.dispose();
		}
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
