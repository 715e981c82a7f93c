package com.jalrivio.ruskin.ui.core.logger;

/**
 * Kinds of change announced to instrument change listeners.
 */
public enum InstrumentOperation
{
	
	
	/**
	 * The status of the instrument ({@link InstrumentStatus}) has been updated
	 */
	STATUS_CHANGE,
	
	/**
	 * The user has updated the instrument structure
	 */
	USER_CHANGE,
	
	/**
	 * Something is <b>about</b> to change in the instrument
	 */
	INSTRUMENT_CHANGE,
	
	/**
	 * the instrument is starting up or shutting down
	 */
	START_STOP_CHANGE
	
	
}
