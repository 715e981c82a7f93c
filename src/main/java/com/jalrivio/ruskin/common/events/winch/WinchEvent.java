package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.data.winch.Winch;

/**
 * <p>
 * All events generated when winch {@code Instrument}s are updated are extending
 * this class.
 * </p>
 */
abstract class WinchEvent extends EventObject {

	/**
	 * Final and set by both constructors, so it never changes after construction; neither
	 * constructor checks it for null.
	 */
	private final Winch winch;

	/**
	 * @param winch
	 *            the {@code Instrument} for which the event has been generated
	 */
	public WinchEvent(final Winch winch) {
		// The winch is both the source and the subject of the event.
		super(winch);
		this.winch = winch;
	}

	/**
	 * @param source
	 *            the {@code Object} that generated this event
	 * @param winch
	 *            the {@code Instrument} for which the event has been generated
	 */
	public WinchEvent(final Object source, final Winch winch) {
		// Separates who raised the event from which winch it concerns.
		super(source);
		this.winch = winch;
	}

	/**
	 * @return the {@code Instrument} for which the event has been generated.
	 */
	public Winch getWinch() {
		return winch;
	}

}
