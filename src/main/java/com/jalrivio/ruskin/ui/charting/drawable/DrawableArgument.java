/*
 * Keys for the optional settings map read by Drawable.draw.
 */
package com.jalrivio.ruskin.ui.charting.drawable;

public enum DrawableArgument {
	FLIP_GRADIENT,
	GRADIENT_FILL,
	VERTICAL_GRADIENT,
	FILL_ALPHA,
	OUTLINE_ALPHA,
	ANCHOR,
	ANNOTATION_POINT
}
