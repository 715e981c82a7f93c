/*
 * Accessor pair for the scrollable object a control drives.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

public interface ScrollControler {
	IScrollableObject getScrollableObject();

	void setScrollableObject(IScrollableObject sco);
}
