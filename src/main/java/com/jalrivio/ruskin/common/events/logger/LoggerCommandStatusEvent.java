/*
 * Reports whether a command sent to an instrument succeeded, with an optional message. The
 * instrument is also the event source, through the one-argument LoggerEvent constructor.
 */
package com.jalrivio.ruskin.common.events.logger;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/logger/command/status/UPDATED")
public class LoggerCommandStatusEvent extends LoggerEvent {

	private final boolean successStatus;
	/**
	 * Stays empty with the two-argument constructor, so readers get "" rather than null in that
	 * case.
	 */
	private String statusMessage = "";

	public LoggerCommandStatusEvent(final ICoreInstrument instrument, final boolean successStatus) {
		super(instrument);
		this.successStatus = successStatus;
	}

	/**
	 * Stores the message as given, so a null message reaches getStatusMessage unchanged.
	 */
	public LoggerCommandStatusEvent(final ICoreInstrument instrument, final boolean successStatus,
			final String message) {
		super(instrument);
		this.successStatus = successStatus;
		statusMessage = message;
	}

	/**
	 * @return the statusMessage
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** @return the successStatus */
	public boolean isSuccessStatus() {
		return successStatus;
	}

}
