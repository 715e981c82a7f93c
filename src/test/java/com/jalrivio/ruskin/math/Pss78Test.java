package com.jalrivio.ruskin.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Salinity derived from conductivity, temperature and pressure (PSS-78), as datasets show it.
 */
public class Pss78Test {

	@Test
	public void referenceSeawaterIs35() {
		// PSS-78 definition: standard seawater at 15 degrees (IPTS-68; the method takes ITS-90) and atmospheric pressure, C(35,15,0) = 42.914 mS/cm.
		assertEquals(35.0, Pss78.getSalinity(42.914, 15.0 / 1.00024, 0.0), 0.001);
	}

	@Test
	public void pressureAndMissingValues() {
		// Conductivity and temperature are the same for both, so only pressure differs.
		double surface = Pss78.getSalinity(42.914, 15.0, 0.0);
		double deep = Pss78.getSalinity(42.914, 15.0, 1000.0);
		assertTrue(deep < surface, "pressure raises conductivity, so the same conductivity reads fresher at depth");
		// A missing input yields NaN rather than an exception.
		assertTrue(Double.isNaN(Pss78.getSalinity(Double.NaN, 15.0, 0.0)));
	}
}
