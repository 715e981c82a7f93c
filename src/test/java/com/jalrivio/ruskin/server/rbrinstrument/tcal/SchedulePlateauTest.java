package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import org.junit.jupiter.api.Test;

class SchedulePlateauTest {

	/**
	 * Bath, setpoint and thermometer are all at 20.0, the plateau's set point.
	 */
	private static ReferenceSample atTwentyDegrees() {
		BathSample bath = new BathSample();
		bath.setTemperature(20.0);
		bath.setSetpoint(20.0);
		ThermometerSample thermometer = new ThermometerSample(1);
		thermometer.setTemperature(20.0);
		return new ReferenceSample(null, bath, null, thermometer);
	}

	@Test
	void aPlateauActivatedAgainChecksStabilityAnew() {
		SchedulePlateau plateau = new SchedulePlateau();
		plateau.setSetPoint(20.0);
		plateau.setDwellTime(60000L);
		plateau.setMinimumSampleSize(3);
		plateau.setEnabled(true);
		// The window holds three samples, the minimum sample size, so three offers fill it.
		FixedLengthFIFO<ReferenceSample> samples = new FixedLengthFIFO<>(3);
		try {
			plateau.activate();
			for (int i = 0; i < 3; i++) {
				samples.offer(atTwentyDegrees());
				plateau.updateState(samples);
			}
			assertTrue(plateau.isStable());
			// The looping schedule comes back to this plateau with a fresh, still short window
			plateau.terminate();
			samples.clear();
			plateau.activate();
			samples.offer(atTwentyDegrees());
			plateau.updateState(samples);
			// One sample is below the minimum of three, so stability must be judged again rather
			// than kept from the first activation.
			assertFalse(plateau.isStable());
		} finally {
			// In finally, so a failed assertion does not leave the plateau active.
			plateau.terminate();
		}
	}
}
