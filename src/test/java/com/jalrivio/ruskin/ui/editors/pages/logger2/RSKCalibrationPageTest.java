package com.jalrivio.ruskin.ui.editors.pages.logger2;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Current calibration tab of an RSK: the coefficients shown, and edited, are those of the sensor picked in the combo.
 */
class RSKCalibrationPageTest {

	@TempDir
	Path dir;

	@Test
	void coefficientsAreThoseOfTheSelectedSensorWhenAChannelIsHidden() throws Exception {
		// Building the tab needs a display, so without DISPLAY the test is skipped.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("cast.rsk")).toFile());
		reader.readData();
		RSKDataset ds = (RSKDataset) reader.getDataset();
		// temperature is hidden, so the combo lists pressure first and selects it
		ds.getChannels().get(0).setStatusBits(ChannelStatus.setConcealed(true, 0));
		Shell shell = new Shell(Display.getDefault());
		try {
			RSKCalibrationPage page = new RSKCalibrationPage(new TabFolder(shell, SWT.NONE), ds);

			// The page must hold the dataset's own channel 1 object, not the channel at combo
			// index 0 of the full list.
			assertSame(ds.getChannels().get(1), field(field(page, "currentSelectionPage"), "channel"));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Reads a private field declared on the owner's own class; inherited fields are not found this
	 * way.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
