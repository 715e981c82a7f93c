/*
 * Builds a real SWT shell and a database file in a temporary directory, registers a Paros
 * calibration under serial 123456, and makes a BPR pressure channel whose sensor uses that serial.
 * The calibration model is a dynamic proxy that serves only that channel, so the channel page runs
 * without an instrument. After the page is built, private fields are read by reflection. The test
 * sends a mouse-down and then fires the table menu's item at index 1 with tab-separated text on
 * the clipboard. It then checks the table rows, the channel's temporary sensor and the Store
 * button.
 */
package com.jalrivio.ruskin.ui.editors.logger3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibrationBO;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RuskinClipboard;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calibration page of a BPR Paros sensor: coefficients pasted into a table are shown there and go to the edited
 * sensor, so Store writes them.
 */
class L2ParosCalibrationPageTest {

	@TempDir
	Path dir;

	@Test
	void pastedCoefficientsReachTheTableAndTheSensor() throws Exception {
		// SWT needs a display, so without DISPLAY the test is skipped rather than failed.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		System.setProperty(Application.TEST_MODE, "true");
		// The path is set before the databases are initialized, so each run writes a new database
		// file in its own temporary directory.
		DatabaseManager.setFilePath(dir.resolve("Ruskin.db").toString());
		DatabaseManager.getSingleton().initializeDatabases();
		// Uses the same serial as the sensor built below, so that sensor has a calibration row to
		// find.
		ParosCalibrationBO.addParosCalibration(new ParosCalibration("123456"));
		Shell shell = new Shell(Display.getDefault());
		try {
			L2RuskinChannel channel = new L2RuskinChannel(L2ChannelKeyEnum.BPR_PRESSURE);
			// Gives the channel a calibration of its own, copied from its temporary one.
			channel.setCalibration(channel.getTemporaryCalibration().copy());
			channel.setSensor(new L2BPRParosSensor("123456", 0));
			L2RuskinChannel[] channels = { channel };
			// Answers each model call by its method name. A method not listed here that returns a
			// primitive would get null and throw NullPointerException on unboxing.
			ICalibrationModel model = (ICalibrationModel) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { ICalibrationModel.class }, (proxy, method, args) -> switch (method.getName()) {
						case "getChannels", "getHWInstrumentChannels" -> channels;
						case "isLoggingEnabled", "isCalibrationRequired", "setCalibrationCoefficients" -> false;
						default -> null;
					});
			// The anonymous subclass empties update(), so the page does nothing when it is asked
			// to update.
			CalibrationPage page = new CalibrationPage(null, "cal", "Calibration", model, 0) {
				@Override
				protected void update() {
				}
			};
			shell.open();
			ChannelCalibrationPage channelPage = new ChannelCalibrationPage(
					new Composite(new Composite(shell, SWT.NONE), SWT.NONE), model, page);
			// Reaches the temperature table of the sub-page currently selected inside the channel
			// page, through two private fields.
			RBRTable temperature = (RBRTable) field(field(channelPage, "currentSelectionPage"), "tempCalTable");

			temperature.notifyListeners(SWT.MouseDown, new Event());
			// Rows of name and value are split by tabs and ended by CRLF; U₀ is 2.5 and Y₁ is 3.5.
			RuskinClipboard.setContents("type\tbpr_02\r\ntime\t0\r\nchannel\t1\r\nU₀\t2.5\r\nY₁\t3.5\r\n");
			temperature.getMenu().getItem(1).notifyListeners(SWT.Selection, new Event());

			assertEquals("3.5", temperature.getItem(1).getText(1));
			// Row 2 shows 1.0, a value that the pasted text does not contain.
			assertEquals("1.0", temperature.getItem(2).getText(1));
			// The pasted Y₁ must also reach the channel's temporary sensor as the float 3.5, not
			// only the table.
			assertEquals(3.5f, ((L2BPRParosSensor) channel.getTemporarySensor()).getCalibration().getY1());
			assertTrue(((Button) field(channelPage, "storeCalibrationButton")).getEnabled());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * getDeclaredField looks only at the runtime class and not at its superclasses, so a field
	 * that is inherited throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
