package com.jalrivio.ruskin.common.swt;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

/**
 * Conversions between AWT images (charts, logos) and SWT image data.
 */
public final class ImageUtils {

    private static final int RGB_MASK = 0x00FFFFFF;
    private static final int WHITE = 0x00FFFFFF;

    private ImageUtils() {
    }

    /**
     * Converts an AWT image to SWT image data (24-bit direct colour), keeping its transparency
     * when the image has an alpha channel.
     *
     * @param image the AWT image
     * @return the SWT image data of the same size
     */
    public static ImageData convertToSWT(BufferedImage image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // These masks match the 0xRRGGBB layout left in each row after its alpha byte is cleared,
        // so pixel values copy across unchanged.
        final ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
        final boolean hasAlpha = image.getColorModel().hasAlpha();

        // Both buffers are reused for every line, so memory grows with the width only, not with
        // width times height.
        final int[] row = new int[width];
        final byte[] alphas = new byte[width];
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++) {
                // getRGB returns pixels in the default ARGB model. For example, 0x80FF0000 gives
                // alpha 0x80 and pixel 0xFF0000.
                alphas[x] = (byte) (row[x] >>> 24);
                row[x] &= RGB_MASK;
            }
            data.setPixels(0, y, width, row, 0);
            // An image without an alpha channel reports every alpha as 0xFF, so no alpha data is
            // set and the result stays opaque.
            if (hasAlpha) {
                data.setAlphas(0, y, width, alphas, 0);
            }
        }
        return data;
    }

    /**
     * Returns a copy of the image in which every black pixel is white; other colours and the
     * transparency of every pixel are kept.
     *
     * @param image the source image, left unchanged
     * @return a new ARGB image
     */
    public static BufferedImage convertBlackToWhite(BufferedImage image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int argb = image.getRGB(x, y);
                // Only pure black (RGB 0) changes, and its alpha byte is kept. For example,
                // 0x80000000 becomes 0x80FFFFFF.
                result.setRGB(x, y, (argb & RGB_MASK) == 0 ? (argb & ~RGB_MASK) | WHITE : argb);
            }
        }
        return result;
    }
}
