package com.jalrivio.ruskin.common.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.ImageData;
import org.junit.jupiter.api.Test;

/**
 * AWT to SWT image conversions, on image data only (no display).
 */
class ImageUtilsTest {

	@Test
	void convertsPixelsAndAlpha() {
		final BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFF123456);
		// Red at alpha 0x80, to check that partial transparency carries over.
		image.setRGB(1, 0, 0x80FF0000);

		final ImageData data = ImageUtils.convertToSWT(image);
		// Pixels come without alpha; alpha is read separately.
		assertEquals(0x123456, data.getPixel(0, 0));
		assertEquals(0xFF0000, data.getPixel(1, 0));
		assertEquals(0xFF, data.getAlpha(0, 0));
		assertEquals(0x80, data.getAlpha(1, 0));
	}

	@Test
	void turnsOnlyBlackWhiteAndKeepsTransparency() {
		final BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFF000000);
		// Black at alpha 0x40 must turn white and keep that alpha.
		image.setRGB(1, 0, 0x40000000);
		// A colour that is not black stays as it was.
		image.setRGB(2, 0, 0xFF102030);

		final BufferedImage result = ImageUtils.convertBlackToWhite(image);
		assertEquals(0xFFFFFFFF, result.getRGB(0, 0));
		assertEquals(0x40FFFFFF, result.getRGB(1, 0));
		assertEquals(0xFF102030, result.getRGB(2, 0));
		// The input image is left black; the result is a new image.
		assertEquals(0xFF000000, image.getRGB(0, 0));
	}
}
