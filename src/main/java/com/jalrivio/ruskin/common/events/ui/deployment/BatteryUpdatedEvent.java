package com.jalrivio.ruskin.common.events.ui.deployment;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * <p>
 * An event generated whenever the values of a battery change.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/editor/deployment/battery/UPDATED")
public class BatteryUpdatedEvent extends EventObject {

	/**
	 * @param source
	 *            the {@code Battery} associated to this event
	 */
	public BatteryUpdatedEvent(Object source) {
		// The source is kept as a plain Object, so nothing here checks that a Battery is passed.
		super(source);
	}

}
