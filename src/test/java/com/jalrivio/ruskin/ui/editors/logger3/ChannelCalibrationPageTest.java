package com.jalrivio.ruskin.ui.editors.logger3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Calibration page of a logger: Store writes the edited sensors, but never one whose serial the
 * user cleared (that one is in error).
 */
class ChannelCalibrationPageTest {

	@Test
	void storeLeavesOutTheSensorWhoseSerialWasCleared() {
		// SWT needs an X display, so without DISPLAY the test is skipped rather than failed.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		System.setProperty(Application.TEST_MODE, "true");
		Shell shell = new Shell(Display.getDefault());
		try {
			L2RuskinChannel cleared = channel(0, "101");
			// Clearing the temporary sensor's serial puts channel 0 in error, so Store must leave
			// it out.
			cleared.getTemporarySensor().setSerial("");
			L2RuskinChannel edited = channel(1, "102");
			// A real edit on channel 1, which Store should send.
			edited.getTemporarySensor().setSerial("103");
			// A one-element array lets the proxy lambda hand back what updateSensors received.
			IL2Sensor[][] stored = new IL2Sensor[1][];
			L2RuskinChannel[] channels = { cleared, edited };
			// the instrument: its channels, and what Store sends it
			ICalibrationModel model = (ICalibrationModel) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { ICalibrationModel.class }, (proxy, method, args) -> switch (method.getName()) {
						// Both channel getters return the same two channels, updateSensors reports
						// success, the flag queries report false, and any other call returns null.
						case "getChannels", "getHWInstrumentChannels" -> channels;
						case "updateSensors" -> {
							stored[0] = (IL2Sensor[]) args[0];
							yield true;
						}
						case "isLoggingEnabled", "isCalibrationRequired", "setCalibrationCoefficients" -> false;
						default -> null;
					});
			// update() does nothing here, so only the Store path runs against the model.
			CalibrationPage page = new CalibrationPage(null, "cal", "Calibration", model, 0) {
				@Override
				protected void update() {
				}
			};
			// The page is built two composites below the shell, and the recursive search from the
			// shell still finds its widgets.
			Composite parent = new Composite(new Composite(shell, SWT.NONE), SWT.NONE);
			new ChannelCalibrationPage(parent, model, page);

			// The button is found by its label; notifyListeners runs the handler on this thread
			// before the assertion.
			find(shell, Messages.InstrumentCalibrationPage_STORE_CALIBRATION).notifyListeners(SWT.Selection, new Event());

			// Exactly one sensor, the edited one, reaches the instrument.
			assertArrayEquals(new IL2Sensor[] { edited.getTemporarySensor() }, stored[0]);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void sensorPropertiesBoxShowsTheParameterPickedInTheCombo() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		System.setProperty(Application.TEST_MODE, "true");
		Shell shell = new Shell(Display.getDefault());
		try {
			L2RuskinChannel sensorChannel = channel(0, "101");
			// A second parameter next to the serial gives the combo more than one key to pick.
			sensorChannel.getSensor().getParameters().put("model", "T1");
			L2RuskinChannel[] channels = { sensorChannel };
			ICalibrationModel model = (ICalibrationModel) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { ICalibrationModel.class }, (proxy, method, args) -> switch (method.getName()) {
						case "getChannels", "getHWInstrumentChannels" -> channels;
						case "isLoggingEnabled", "isCalibrationRequired", "setCalibrationCoefficients" -> false;
						default -> null;
					});
			CalibrationPage page = new CalibrationPage(null, "cal", "Calibration", model, 0) {
				@Override
				protected void update() {
				}

				@Override
				public boolean isFactory() {
					return true;
				}
			};
			new ChannelCalibrationPage(new Composite(new Composite(shell, SWT.NONE), SWT.NONE), model, page);
			// The casts rely on child order: the key combo comes first and the value text box
			// second.
			Control[] properties = findGroup(shell, "Sensor properties").getChildren();
			Combo keys = (Combo) properties[0];

			// Whichever key sits at index 1, the box must show that key's value, so the check does
			// not depend on key order.
			keys.select(1);
			// In SWT, select() fires no Selection event, so the listener is notified by hand.
			keys.notifyListeners(SWT.Selection, new Event());

			assertEquals(sensorChannel.getSensor().getParameters().get(keys.getText()), ((Text) properties[1]).getText());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Depth-first search for a group by its title; returns null when none matches.
	 */
	private static Group findGroup(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Group && text.equals(((Group) child).getText())) {
				return (Group) child;
			}
			if (child instanceof Composite) {
				Group group = findGroup((Composite) child, text);
				if (group != null) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * A temperature channel whose sensor has the given serial and index, with its calibration
	 * copied from the temporary one.
	 */
	private static L2RuskinChannel channel(int index, String serial) {
		L2RuskinChannel channel = new L2RuskinChannel(L2ChannelKeyEnum.TEMPERATURE);
		channel.setCalibration(channel.getTemporaryCalibration().copy());
		Map<String, String> parameters = new HashMap<>();
		parameters.put("serial", serial);
		channel.setSensor(new GenericSensor(parameters, index));
		return channel;
	}

	/**
	 * Depth-first search for a button by its label; returns null when none matches.
	 */
	private static Button find(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText())) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button button = find((Composite) child, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
