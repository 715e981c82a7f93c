/*
 * Builds an editable model on an L3 hardware description with regimes enabled and switches it to
 * continuous sampling. It checks that the hardware schedule stays enabled while the model's
 * regimes do not, until revertSettings.
 */
package com.jalrivio.ruskin.ui.logger2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.Application;

import org.junit.jupiter.api.Test;

/**
 * Editable model of a Gen3 logger: changing the sampling mode away from regimes changes only the edited
 * description, and revert undoes it.
 */
class L2UIModelTest {
	static {
		// Set in a static block, so test mode is on before any test method runs.
		System.setProperty(Application.TEST_MODE, "true");
	}

	@Test
	void leavingRegimesKeepsTheHardwareRegimesEnabled() {
		L2Description hw = new L2Description();
		hw.setFirmwareType(FirmwareType.L3);
		RegimesSamplingSchedule regimes = new RegimesSamplingSchedule(true);
		regimes.setIsEnabled(true);
		hw.setRegimesSamplingSchedule(regimes);
		L2UIModel model = new L2UIModel(hw);

		model.setSamplingMode(SamplingMode.CONTINUOUS);

		// hw is the object handed to the model, so this checks that the model left it unchanged.
		assertTrue(hw.getRegimesSamplingSchedule().isEnabled());
		assertFalse(model.getRegimesInformation().isEnabled());
		// Revert must bring the edited regimes back to the hardware's enabled state.
		model.revertSettings();
		assertTrue(model.getRegimesInformation().isEnabled());
	}
}
