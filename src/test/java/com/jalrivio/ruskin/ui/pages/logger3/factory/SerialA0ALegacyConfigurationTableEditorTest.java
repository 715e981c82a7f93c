/*
 * Opens a SerialA0ALegacyConfigurationTableEditor on a serial module whose DeviceConfiguration
 * holds one command, one procedure with duration 7 and a response timeout of 5. It then clears the
 * response timeout text and the procedure duration text. Both stored numbers must stay as they
 * were, since an empty field is what a user sees midway through retyping. The text helper reads
 * the private Text fields by reflection.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.DeviceConfiguration;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Serial A0A legacy table of the factory page: a number field the user clears to type anew. */
class SerialA0ALegacyConfigurationTableEditorTest {
	static {
		System.setProperty(Application.TEST_MODE, "true");
	}

	@Test
	void clearingTheTimeoutAndDurationFieldsKeepsTheStoredValues() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		L2FactoryModel model = new L2FactoryModel(null) {
			@Override
			public L2Description getHardwareDescription() {
				return new L2Description();
			}
		};
		DeviceConfiguration configuration = new DeviceConfiguration();
		configuration.addConfigurationCommand("a", "b");
		// This is the only procedure, so it sits at index 0 of getProcedures(), where the duration
		// assertion looks.
		configuration.addConfigurationProcedure((byte) 0, (short) 7);
		configuration.setResponseTimeout((short) 5);
		Module module = new Module(ModuleType.FE_SERIAL_A0A_LEGACY.getBaseAddress(), ModuleType.FE_SERIAL_A0A_LEGACY,
				configuration);
		Shell shell = new Shell(Display.getDefault());
		try {
			SerialA0ALegacyConfigurationTableEditor editor = new SerialA0ALegacyConfigurationTableEditor(shell, model,
					module);
			// The module is given to both the constructor and update, and update runs before the
			// fields are cleared.
			editor.update(module);

			text(editor, "responseTimeoutText").setText("");
			text(editor, "procedureDurationText").setText("");

			// 5 and 7 are the values set above; storing the empty text as 0, or as anything else,
			// fails these checks.
			assertEquals(5, configuration.getResponseTimeout());
			assertEquals(7, configuration.getProcedures().get(0).getDuration());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Same reflective lookup as in the other editor tests, but cast to Text, because both fields
	 * read here are Text widgets.
	 */
	private static Text text(SerialA0ALegacyConfigurationTableEditor editor, String name)
			throws ReflectiveOperationException {
		Field f = SerialA0ALegacyConfigurationTableEditor.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Text) f.get(editor);
	}
}
