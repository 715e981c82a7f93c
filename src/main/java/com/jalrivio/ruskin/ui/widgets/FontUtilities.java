package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Derived fonts. A font made here belongs to the caller, who must dispose of it.
 */
public class FontUtilities {

    /**
     * A bold copy of the given font.
     */
    public static Font getBolded(Font font) {
        FontData[] data = font.getFontData();
        for (FontData fontData : data) {
            // OR keeps any italic bit already set and adds bold.
            fontData.setStyle(fontData.getStyle() | SWT.BOLD);
        }
        // Each call makes a new font resource, which the caller disposes of.
        return new Font(font.getDevice(), data);
    }
}
