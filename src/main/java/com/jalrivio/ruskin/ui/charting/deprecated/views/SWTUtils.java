package com.jalrivio.ruskin.ui.charting.deprecated.views;

/**
 * Conversions between SWT and AWT colours, fonts, points, rectangles and mouse events for the
 * charts drawn with JFreeChart inside SWT composites. The conversions are those of JFreeChart's
 * SWT support, so the deprecated charts and the newer widgets convert in the same way.
 */
public class SWTUtils extends org.jfree.swt.SWTUtils {

	/**
	 * Protected so the inherited static conversions are used directly, while the class can still
	 * be subclassed.
	 */
	protected SWTUtils() {
	}
}
