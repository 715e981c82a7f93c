package com.jalrivio.ruskin.common.events.logger;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * The <code>LoggerCalibrationChangedEvent</code> is an event indicating that a
 * logger has had a modification made to its calibration.
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/logger/calibration/CHANGED")
public final class LoggerCalibrationChangedEvent extends EventObject {

	private final String serialId;

	/**
	 * Create an event for the logger <code>serialId</code> to notify that the
	 * logger calibration has changed.
	 *
	 * @param source   -
	 *                 the object sending the event
	 * @param serialId -
	 *                 instrument identifier
	 */
	public LoggerCalibrationChangedEvent(Object source, String serialId) {
		// Unlike the deployment events, serialId is not checked for null here, so getSerialId may
		// return null.
		super(source);
		this.serialId = serialId;
	}

	/**
	 * @return instrument identifier
	 */
	public String getSerialId() {
		// Returns the identifier exactly as passed, which may be null.
		return this.serialId;
	}
}
