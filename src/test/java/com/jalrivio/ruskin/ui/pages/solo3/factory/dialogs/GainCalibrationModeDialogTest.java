package com.jalrivio.ruskin.ui.pages.solo3.factory.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.calibration.gcal.GainCalibrationMode;

import org.junit.jupiter.api.Test;

/**
 * The gain calibration runs only the stages chosen in the dialog; scalar stages need scalar
 * channels.
 */
public class GainCalibrationModeDialogTest {

	@Test
	public void selectionMapsToMode() {
		// The first flag alone gives OFFSET, the second alone SCALAR, and neither of them BOTH,
		// all with the third flag true.
		assertEquals(GainCalibrationMode.OFFSET, GainCalibrationModeDialog.selectedMode(true, false, true));
		assertEquals(GainCalibrationMode.SCALAR, GainCalibrationModeDialog.selectedMode(false, true, true));
		assertEquals(GainCalibrationMode.BOTH, GainCalibrationModeDialog.selectedMode(false, false, true));
	}

	@Test
	public void noScalarChannelsMeansOffsetOnly() {
		// With the third flag false, the scalar and both choices fall back to OFFSET.
		assertEquals(GainCalibrationMode.OFFSET, GainCalibrationModeDialog.selectedMode(false, true, false));
		assertEquals(GainCalibrationMode.OFFSET, GainCalibrationModeDialog.selectedMode(false, false, false));
	}
}
