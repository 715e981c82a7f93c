/*
 * Registers three derived fonts in the JFace font registry when the class loads and exposes the
 * registry's fonts as constants. Each is built from the first FontData of the JFace default font.
 * Monospaced Courier and the Unicode font use the default height, and the large font adds two
 * points. Static blocks and field initializers run in source order, so each font is put in the
 * registry before it is read.
 */
package com.jalrivio.ruskin.common.utils;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class FontConstants {

	public static final String UNICODE = "Lucida Sans Unicode";
	
	// Strings
	private static final String DEFAULT_UNICODE_FONT_TYPE = "UNICODE_FONT";
	private static final String DEFAULT_LARGE_FONT_TYPE = "DEFAULT_LARGE_FONT";
	private static final String DEFAULT_MONOSPACED_FONT = "DEFAULT_MONOSPACED_FONT";

	// Fonts
	public static final Font DEFAULT_UNICODE_FONT;
	public static final Font DEFAULT_LARGE_FONT;

	static {
		FontData[] fontDataDefinitions = JFaceResources.getDefaultFont().getFontData();
		// Only the first FontData entry is used; any further entries of the default font are
		// ignored.
		FontData coreDefaultFontData = fontDataDefinitions[0];

		FontData monospacedFontData = new FontData("Courier", coreDefaultFontData.getHeight(), SWT.NORMAL);
		FontData[] monospacedFontDataDefinitions = new FontData[] { monospacedFontData };
		JFaceResources.getFontRegistry().put(DEFAULT_MONOSPACED_FONT, monospacedFontDataDefinitions);
	}

	/**
	 * Placed after the first static block because that block must register the monospaced key
	 * before this registry lookup runs.
	 */
	public static final Font MONO_SPACED_FONT = JFaceResources.getFontRegistry().get(DEFAULT_MONOSPACED_FONT);

	static {
		// Default large font
		FontData defaultLargeFont = new FontData(
				JFaceResources.getDefaultFont().getFontData()[0].getName(),
						JFaceResources.getDefaultFont().getFontData()[0].getHeight() + 2,
						JFaceResources.getDefaultFont().getFontData()[0].getStyle());
		FontData[] defaultLargeFontData = new FontData[] { defaultLargeFont };
		JFaceResources.getFontRegistry().put(DEFAULT_LARGE_FONT_TYPE, defaultLargeFontData);
		DEFAULT_LARGE_FONT = JFaceResources.getFontRegistry().get(DEFAULT_LARGE_FONT_TYPE);
		
		// Unicode font at the default height
		FontData unicodeDefaultFont = new FontData(
				UNICODE,
				JFaceResources.getDefaultFont().getFontData()[0].getHeight(),
				SWT.NORMAL);
		FontData[] unicodeDefaultFontData = new FontData[] { unicodeDefaultFont };
		JFaceResources.getFontRegistry().put(DEFAULT_UNICODE_FONT_TYPE, unicodeDefaultFontData);
		// Assigned in the static block because the final field is declared without an initializer
		// and must be set exactly once here.
		DEFAULT_UNICODE_FONT = JFaceResources.getFontRegistry().get(DEFAULT_UNICODE_FONT_TYPE);
	}

	public static Font getDefaultLargeFont() {
		return DEFAULT_LARGE_FONT;
	}
	public static Font getDefaultUnicodeFont() {
		return DEFAULT_UNICODE_FONT;
	}
}
