/*
 * Lists the five interaction modes a chart view can use.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.chart;

public enum ViewMode {

	EDIT,
	CURSOR,
	PAN,
	ZOOM,
	PROFILE;
}
