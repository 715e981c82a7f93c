/*
 * Signals that interrogation of an instrument has finished. The instrument also serves as the
 * event source through the one-argument LoggerEvent constructor.
 */
package com.jalrivio.ruskin.common.events.logger;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/logger/interrogation/FINISHED")
public class LoggerInterrogationFinishedEvent extends LoggerEvent {

	public LoggerInterrogationFinishedEvent(final ICoreInstrument instrument) {
		super(instrument);
	}
}
