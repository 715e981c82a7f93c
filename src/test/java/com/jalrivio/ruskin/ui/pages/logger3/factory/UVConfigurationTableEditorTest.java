package com.jalrivio.ruskin.ui.pages.logger3.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.rcp.Application;

import java.lang.reflect.Field;

import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** UV LED table of the factory page: a command byte field the user clears to type anew, then fills. */
class UVConfigurationTableEditorTest {
	static {
		System.setProperty(Application.TEST_MODE, "true");
	}

	@Test
	void clearingACommandFieldKeepsTheStoredCommandAndCodesAbove127AreStored() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		UVDeviceConfiguration configuration = new UVDeviceConfiguration();
		configuration.addTranslatorCommand((byte) 1, (byte) 0, "on");
		configuration.setLedEnableCommand((byte) 42);
		Module module = new Module(ModuleType.FE_UVLED.getBaseAddress(), ModuleType.FE_UVLED, configuration);
		Shell shell = new Shell(Display.getDefault());
		try {
			UVConfigurationTableEditor editor = new UVConfigurationTableEditor(shell, module);
			editor.update(module);

			Text enable = (Text) field(editor, "enableLEDCommand");
			// The verify half lets only Backspace, Delete and digits through; setText carries no key.
			enable.removeVerifyListener((VerifyListener) field(editor, "textListener"));
			enable.setText("");

			assertEquals(42, configuration.getLedEnableCommand());
			// The fields show unsigned bytes (the defaults 128 and 129 among them) and store them so.
			enable.setText("200");
			assertEquals((byte) 200, configuration.getLedEnableCommand());
		} finally {
			shell.dispose();
		}
	}

	private static Object field(UVConfigurationTableEditor editor, String name) throws ReflectiveOperationException {
		Field f = UVConfigurationTableEditor.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(editor);
	}
}
