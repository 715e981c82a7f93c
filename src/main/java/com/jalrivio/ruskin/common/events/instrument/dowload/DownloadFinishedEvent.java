/*
 * Event with no fields of its own, marking a download for one instrument as finished. SerialEvent
 * holds the source and the serial identifier.
 */
package com.jalrivio.ruskin.common.events.instrument.dowload;

import com.jalrivio.ruskin.common.events.SerialEvent;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/download/FINISHED")
public class DownloadFinishedEvent extends SerialEvent {
	public DownloadFinishedEvent(Object source, String serialId) {
		super(source, serialId);
	}
}
