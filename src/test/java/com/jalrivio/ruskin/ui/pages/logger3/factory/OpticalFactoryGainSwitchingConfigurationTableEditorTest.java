/*
 * Builds an OpticalFactoryGainSwitchingConfigurationTableEditor for an optical module, selects the
 * first front-end gain in its combo and clears the control bits text. It then checks that the
 * gain's stored control bits are untouched. An empty field is what a user passes through when
 * retyping a number, so it must not be written into the configuration. Private widgets are reached
 * through the reflective field helper.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger3.configurationtable.FEGain;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Optical factory gain switching table of the factory page: a number field the user clears to type anew. */
class OpticalFactoryGainSwitchingConfigurationTableEditorTest {
	static {
		System.setProperty(Application.TEST_MODE, "true");
	}

	@Test
	void clearingTheControlBitsFieldKeepsTheStoredValue() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		OpticalDataAcquisitionConfigurationTable configuration = new OpticalDataAcquisitionConfigurationTable();
		FEGain gainA = configuration.getOpticalFactoryGainSwitchingConfigurationTable().getFeGains()[0];
		// The nonzero 3 makes an empty field stored as 0, or as any other value, show up in the
		// assertion.
		gainA.setControlBits((byte) 3);
		Module module = new Module(ModuleType.OPTICAL.getBaseAddress(), ModuleType.OPTICAL, configuration);
		L2FactoryModel model = new L2FactoryModel(null) {
			@Override
			public L2Description getHardwareDescription() {
				return new L2Description();
			}
		};
		Shell shell = new Shell(Display.getDefault());
		try {
			OpticalFactoryGainSwitchingConfigurationTableEditor editor = new OpticalFactoryGainSwitchingConfigurationTableEditor(
					shell, model);
			// Binds the editor to this module before the combo and text are touched, because the
			// assertion reads gainA of this module's configuration.
			editor.update(module);
			((Combo) field(editor, "feGainSelectionCombo")).select(0);

			((Text) field(editor, "controlBitsText")).setText("");

			// Text.setText sends the Modify event before it returns, so the stored value can be
			// checked straight after.
			assertEquals(3, gainA.getControlBits());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Returns the private field as Object; callers cast it to Combo or Text.
	 */
	private static Object field(OpticalFactoryGainSwitchingConfigurationTableEditor editor, String name)
			throws ReflectiveOperationException {
		Field f = OpticalFactoryGainSwitchingConfigurationTableEditor.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(editor);
	}
}
