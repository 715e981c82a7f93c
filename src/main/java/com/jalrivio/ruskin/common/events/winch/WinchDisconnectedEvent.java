package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.winch.Winch;

/**
 * <p>
 * This event is thrown and consumed when a winch is disconnected.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/DISCONNECTED")
public final class WinchDisconnectedEvent extends WinchEvent {

	/**
	 * See {@link WinchEvent#WinchEvent(Object, Winch)}.
	 * 
	 * @param source
	 *            the {@code Object} that generated this event
	 * @param winch
	 *            the {@code Instrument} for which the event has been generated
	 */
	public WinchDisconnectedEvent(final Object source, final Winch winch) {
		// Source and winch may differ, so listeners must not assume getSource is the winch.
		super(source, winch);
	}
}
