/*
 * Final event reporting that module flashing on one instrument has finished. Unlike the other
 * LoggerEvent types here, its source and its instrument are passed separately.
 */
package com.jalrivio.ruskin.common.events.logger;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/modulefirmwareupdate/status/FINISHED")
public final class LoggerFeModuleFlashingFinishedEvent extends LoggerEvent {
	public LoggerFeModuleFlashingFinishedEvent(Object source, ICoreInstrument instrument) {
		super(source, instrument);
	}
}
