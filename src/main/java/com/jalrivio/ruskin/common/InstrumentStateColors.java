/*
 * Shared RGB constants for status indicators: paused is cyan, logging green, stopped yellow, error
 * red and configuring orange. RBRInstrumentState hands out copies of them.
 */
package com.jalrivio.ruskin.common;

import org.eclipse.swt.graphics.RGB;

public interface InstrumentStateColors {

	public static final RGB STATUS_PAUSED = new RGB(0, 255, 255);

	public static final RGB STATUS_LOGGING = new RGB(0, 255, 0);

	public static final RGB STATUS_STOPPED = new RGB(255, 255, 0);

	public static final RGB STATUS_ERROR = new RGB(255, 0, 0);

	public static final RGB STATUS_CONFIGURING = new RGB(255, 127, 0);

}
