package com.jalrivio.ruskin.common.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the common instrument states, read from messages.properties next to this class.
 */
public class Messages extends NLS {

	/**
	 * Resolved as a bundle base name, so it maps to messages.properties and its locale variants in
	 * this package.
	 */
	private static final String BASE_NAME = "com.jalrivio.ruskin.common.l10n.messages";

	/**
	 * Each field's name must equal its key in messages.properties; NLS assigns by name, so
	 * renaming a field without renaming its key leaves the field without its text.
	 */
	public static String Gen4InstrumentState_DEPLOYMENT_GATED;
	public static String Gen4InstrumentState_DEPLOYMENT_INACTIVE;
	public static String Gen4InstrumentState_DEPLOYMENT_PAUSED;
	public static String Gen4InstrumentState_DEPLOYMENT_SAMPLING;
	public static String Gen4InstrumentState_INSTRUMENT_DISABLED;
	public static String Gen4InstrumentState_INSTRUMENT_ENABLED;
	public static String RBRInstrumentState_ENABLED;
	public static String RBRInstrumentState_ENABLED_LOGGING;
	public static String RBRInstrumentState_ENABLED_MEM_FULL;
	public static String RBRInstrumentState_ENABLED_PAUSED;
	public static String RBRInstrumentState_ENABLED_POLLED;
	public static String RBRInstrumentState_ENABLED_SAMPLING;
	public static String RBRInstrumentState_ENABLED_STREAMING;
	public static String RBRInstrumentState_ENABLED_UNKNOWN;
	public static String RBRInstrumentState_STOPPED;
	public static String RBRInstrumentState_STOPPED_BATTERY_FAIL;
	public static String RBRInstrumentState_STOPPED_CONFIGURING;
	public static String RBRInstrumentState_STOPPED_ERASING;
	public static String RBRInstrumentState_STOPPED_ERROR;
	public static String RBRInstrumentState_STOPPED_FAILED;
	public static String RBRInstrumentState_STOPPED_INACTIVE;
	public static String RBRInstrumentState_STOPPED_MEM_FAULT;
	public static String RBRInstrumentState_STOPPED_MEM_FULL;
	public static String RBRInstrumentState_STOPPED_MEM_NOT_EMPTY;
	public static String RBRInstrumentState_STOPPED_NOT_ENABLED;
	public static String RBRInstrumentState_STOPPED_SCHEDULE_COMPLETE;
	public static String RBRInstrumentState_STOPPED_USER;

	static {
		// Runs once at class load, before any field is read; a field whose key is missing gets a
		// placeholder text from NLS instead of staying null.
		NLS.initializeMessages(BASE_NAME, Messages.class);
	}

	private Messages() {
	}
}
