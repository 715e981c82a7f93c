/*
 * Group rows get their own singleton painter, which inherits all measuring and drawing from
 * DefaultChildPainter unchanged.
 */
package com.jalrivio.ruskin.ui.views.navigator.painter;

public class DefaultGroupPainter extends DefaultChildPainter {

	public static final DefaultGroupPainter INSTANCE = new DefaultGroupPainter();

	protected DefaultGroupPainter() {
		// Singleton
	}
}
