/*
 * Checks that ChannelTable.revertTable restores the configured modules from the interrogated ones
 * on every call, not only on the first. The model gets one interrogated module whose channel is
 * enabled. After a first revert, the first configured module's channel is disabled, and a second
 * revert must bring it back to enabled.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** Channel table of the factory page: reverting shows the interrogated modules again. */
class ChannelTableTest {
	static {
		// Runs in a static initializer, so TEST_MODE is set before the test method creates any
		// model or widget.
		System.setProperty(Application.TEST_MODE, "true");
	}

	@Test
	void aSecondRevertUndoesTheEditsMadeAfterTheFirst() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		L2Description hw = new L2Description();
		// The model is built with null, and these two overrides give it a fresh hardware
		// description and an empty supporting module list.
		L2FactoryModel model = new L2FactoryModel(null) {
			@Override
			public L2Description getHardwareDescription() {
				return hw;
			}

			@Override
			public List<AbstractFEModule> getSupportingModuleList() {
				return List.of();
			}
		};
		Module module = new Module(1);
		module.setChannel(new L2FactoryChannel(L2ChannelKeyEnum.ATTITUDE_ACCELERATION));
		module.getChannel().setIsEnabled(true);
		model.setInterrogatedModules(new AbstractFEModule[] {module});
		Shell shell = new Shell(Display.getDefault());
		try {
			ChannelTable table = new ChannelTable(shell, model, null);
			// The first revert fills the configured modules, and the edit on the next line then
			// gives the second revert something to undo.
			table.revertTable();
			model.getConfiguredModules()[0].getChannel().setIsEnabled(false);
			table.revertTable();

			// Passes only if the second revert rebuilds from the interrogated module instead of
			// keeping what the first revert produced.
			assertTrue(model.getConfiguredModules()[0].getChannel().isEnabled());
		} finally {
			shell.dispose();
		}
	}
}
