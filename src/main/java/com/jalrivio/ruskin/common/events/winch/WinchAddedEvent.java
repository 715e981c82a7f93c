package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.winch.Winch;

/**
 * <p>
 * Event thrown when a winch is added to the list of known winches.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/ADDED")
public final class WinchAddedEvent extends WinchEvent {

	/**
	 * See {@link WinchEvent#WinchEvent(Winch)}.
	 * 
	 * @param winch
	 *            the {@code Instrument} added to the winches
	 */
	public WinchAddedEvent(final Winch winch) {
		// The winch doubles as the event source.
		super(winch);
	}
}
