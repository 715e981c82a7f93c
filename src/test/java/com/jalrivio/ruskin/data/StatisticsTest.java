package com.jalrivio.ruskin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The mean behind the calibration and plot averages.
 */
class StatisticsTest {

	@Test
	void meanIsNotRoundedToTheScaleOfTheInputs() {
		// 7 / 3 is 2.333…, which must not be rounded to the one decimal of the inputs.
		assertEquals(7 / 3.0, new Statistics(List.of(1.0, 2.0, 4.0)).getMean(), 1e-12);
	}
}
