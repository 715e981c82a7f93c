/*
 * Names the toolbar groups. getGroup returns the constant's name, so ZOOM gives "ZOOM".
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

public enum ToolbarGroup {

	ANNOTATION,
	CHART,
	LIVE,
	RENDERER,
	ZOOM;

	public final String getGroup() {
		return toString();
	}
}
