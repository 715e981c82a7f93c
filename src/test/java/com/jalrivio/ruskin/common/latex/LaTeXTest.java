package com.jalrivio.ruskin.common.latex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The subset of LaTeX math that certificate equations use.
 */
class LaTeXTest {

	@Test
	void acceptsTheCertificateEquationsAndRejectsMalformedInput() {
		assertTrue(LaTeX.isValidLaTeX("P_c = C_0 + C_1 P_m + C_2 P_m^2 + C_3 P_m^3"));
		// Each "\\" is one backslash in the tested text; braces may nest inside \mathrm.
		assertTrue(LaTeX.isValidLaTeX("\\mathrm{fDOM}_{(\\mathrm{{\\mu}g/L})} = C_0 + C_1 * V_r"));
		assertTrue(LaTeX.isValidLaTeX("\\mathrm{fDOM}_{(\\mathrm{ppb\\ QSE})} = C_0 + C_1 * V_r"));

		// Null and blank input are refused, not thrown on.
		assertFalse(LaTeX.isValidLaTeX(null));
		assertFalse(LaTeX.isValidLaTeX(" "));
		// Unbalanced braces, a dangling superscript and a double subscript are all refused.
		assertFalse(LaTeX.isValidLaTeX("C_{0"));
		assertFalse(LaTeX.isValidLaTeX("C_0}"));
		assertFalse(LaTeX.isValidLaTeX("P_m^"));
		assertFalse(LaTeX.isValidLaTeX("x_1_2"));
		// \frac lies outside the supported subset.
		assertFalse(LaTeX.isValidLaTeX("\\frac{1}{2}"));
	}

	@Test
	void rendersAnEquationWiderThanTallWithInk() {
		final BufferedImage image = LaTeX.getEquation("P_c = C_0 + C_1 P_m + C_2 P_m^2 + C_3 P_m^3", 40);
		// The example equation is one line, so its image must be more than four times as wide as
		// tall.
		assertTrue(image.getWidth() > 4 * image.getHeight());
		boolean ink = false;
		for (int x = 0; x < image.getWidth() && !ink; x++) {
			for (int y = 0; y < image.getHeight() && !ink; y++) {
				// The top 8 bits of the ARGB value are alpha; any non-zero alpha counts as ink.
				ink = (image.getRGB(x, y) >>> 24) != 0;
			}
		}
		assertTrue(ink);
		// An unknown command throws instead of rendering blank.
		assertThrows(IllegalArgumentException.class, () -> LaTeX.getEquation("\\unknown", 40));
	}
}
