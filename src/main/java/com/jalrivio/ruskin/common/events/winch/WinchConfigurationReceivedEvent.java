package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.winch.Winch;

/**
 * <p>
 * Event thrown when the configuration of a winch is received from the logger.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/configuration/RECEIVED")
public final class WinchConfigurationReceivedEvent extends WinchEvent {

	/**
	 * See {@link WinchEvent#WinchEvent(Winch)}.
	 * 
	 * @param winch
	 *            the {@code Instrument} from which the data has been received
	 */
	public WinchConfigurationReceivedEvent(final Winch winch) {
		// The winch itself becomes the event source, so getSource and getWinch return the same
		// object.
		super(winch);
	}
}
