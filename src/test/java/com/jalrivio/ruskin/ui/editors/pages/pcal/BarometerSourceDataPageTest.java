package com.jalrivio.ruskin.ui.editors.pages.pcal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The barometer page sums up the readings it shows.
 */
public class BarometerSourceDataPageTest {

	/**
	 * The mean of 10.15, 10.0 and 10.3 is 10.15; the unsorted input shows that min and max come
	 * from the values, not their positions.
	 */
	@Test
	public void summary() {
		// numbers follow the default locale, as on screen
		assertEquals(String.format("Baro: 3 readings, minimum %.4f, maximum %.4f, mean %.4f", 10.0, 10.3, 10.15),
				BarometerSourceDataPage.describe("Baro", new double[] { 10.15, 10.0, 10.3 }));
		// An empty array gives a fixed message instead of statistics.
		assertEquals("Baro: no readings in this time range", BarometerSourceDataPage.describe("Baro", new double[0]));
	}
}
