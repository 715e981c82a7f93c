package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.server.cervello.PhysicalCervello;

/**
 * <p>
 * All events generated when winch {@code Instrument}s are updated are extending
 * this class.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/cervello/")
abstract class CervelloEvent extends EventObject {

	/**
	 * Package-private and not final, so it stays null when the single-argument constructor is used
	 * and can be reassigned within the package.
	 */
	PhysicalCervello cervello;

	/**
	 * @param source
	 *            the {@code Object} that generated this event
	 */
	protected CervelloEvent(final Object source) {
		// Leaves the cervello unset, so getCervello returns null for events built this way.
		super(source);
	}

	/**
	 * @param source
	 *            the {@code Object} that generated this event
	 * @param cervello
	 *            the {@code Instrument} that was changed
	 */
	protected CervelloEvent(Object source, PhysicalCervello cervello) {
		super(source);
		this.cervello = cervello;
	}

	/**
	 * @return the {@code Instrument} for which the event has been generated.
	 */
	public PhysicalCervello getCervello() {
		// May be null, depending on which constructor built the event.
		return cervello;
	}

}
