package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.winch.Winch;

/**
 * <p>
 * This event is thrown when a winch is removed from the list of known winches
 * either because it is not connected at startup, or because the user manually
 * decided to remove it from the list.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/REMOVED")
public final class WinchRemovedEvent extends WinchEvent {

	/**
	 * See {@link WinchEvent#WinchEvent(Object, Winch)}.
	 * 
	 * @param source
	 *            the {@code Object} that generated this event
	 * @param winch
	 *            the {@code Instrument} for which the event has been generated
	 */
	public WinchRemovedEvent(final Object source, final Winch winch) {
		super(source, winch);
	}

	/**
	 * <p>
	 * This constructor intent an explicit source to be assigned to the super
	 * class construction, we use the same object instance.
	 * </p>
	 * 
	 * @param winch
	 *            the {@code Instrument} for which the event has been generated
	 */
	public WinchRemovedEvent(final Winch winch) {
		// The winch is passed as both source and winch, so getSource and getWinch match.
		this(winch, winch);
	}
}
