/*
 * Event with no fields of its own, asking for a download from one instrument. SerialEvent holds
 * the source and the serial identifier.
 */
package com.jalrivio.ruskin.common.events.instrument.dowload;

import com.jalrivio.ruskin.common.events.SerialEvent;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/download/REQUESTED")
public class DownloadRequestedEvent extends SerialEvent {
	public DownloadRequestedEvent(Object source, String serialId) {
		super(source, serialId);
	}
}
