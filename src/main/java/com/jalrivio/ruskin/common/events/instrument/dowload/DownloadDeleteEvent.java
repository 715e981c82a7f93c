/*
 * Event asking that a downloaded file for one instrument be deleted. It adds a file path to the
 * source and serial identifier that SerialEvent keeps.
 */
package com.jalrivio.ruskin.common.events.instrument.dowload;

import com.jalrivio.ruskin.common.events.SerialEvent;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/download/DELETE")
public class DownloadDeleteEvent extends SerialEvent {
	private final String filePath;

	public DownloadDeleteEvent(Object source, String serialId, String filePath) {
		super(source, serialId);
		// Nothing checks this value, so getFilePath may return null.
		this.filePath = filePath;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

}
