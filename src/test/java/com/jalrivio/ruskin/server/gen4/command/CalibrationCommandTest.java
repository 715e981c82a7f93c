package com.jalrivio.ruskin.server.gen4.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A calibration read from a logger whose reply carries no user offset and slope.
 */
class CalibrationCommandTest {

	@Test
	void calibrationWithoutUserSlopeLeavesValuesUnscaled() {
		// The third map is empty, so there is no user offset or slope. The slope falls back to
		// 1.0, which leaves values unscaled.
		IGen4Calibration calibration = CalibrationCommand.getCalibrationFromCoefficientMap(
				Map.of("c0", "0.5", "c1", "2.0", "equation", "corr_poly"), 1, Map.of());
		assertEquals(1.0, calibration.getUserSlope());
	}
}
