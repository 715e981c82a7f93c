package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.winch.Winch;

/**
 * <p>
 * Thrown when any data of an {@code Instrument} is changed.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/state/CHANGED")
public final class WinchStateChangedEvent extends WinchEvent {

	/**
	 * See {@link WinchEvent#WinchEvent(Object, Winch)}.
	 *
	 * @param source
	 *            the {@code Object} that generated this event
	 * @param winch
	 *            the {@code Instrument} for which the state has changed
	 */
	public WinchStateChangedEvent(final Object source, final Winch winch) {
		// Source and winch are kept apart, so the source may be some other object.
		super(source, winch);
	}
}
