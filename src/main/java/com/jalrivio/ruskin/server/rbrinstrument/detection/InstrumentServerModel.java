package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

/** Defines an interface that can be used by the detection manager to call methods when an 
 * instrument is detected or lost */
public interface InstrumentServerModel {
	/** Called when an instrument server is initialized. */
	void initialize() throws InstrCommException;
	
	/** Called when an instrument server is lost.  At this point, all communication with the
	 * instrument server should shut down. */
	void instrumentLost();

	/** Called when an instrument is found.  */
	void instrumentFound() throws InstrCommException;

	/**
	 * Called when the detection manager drops the instrument so the user interface it set up can
	 * be removed.
	 */
	void tearDownUI();
}
