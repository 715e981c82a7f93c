/*
 * Fixed pixel x positions shared by the single-column instrument and Glissando rows: the serial at
 * 170, four icon slots 20 pixels apart, and the right edge at 320.
 */
package com.jalrivio.ruskin.ui.views.navigator.painter;

final class InstrumentRowLayout {

	static final int SERIAL_X = 170;
	static final int STREAMING_ICON_X = 240;
	static final int AUTO_STOP_ICON_X = 260;
	static final int AUTO_DOWNLOAD_ICON_X = 280;
	static final int AUTO_DEPLOY_ICON_X = 300;
	static final int ROW_RIGHT_EDGE = 320;

	private InstrumentRowLayout() {
		// Utility class
	}
}
