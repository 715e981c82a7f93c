package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;

/**
 * <p>
 * This event is thrown when one or more managers have a serial number they can
 * no longer use.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/cervello/serialNumber/REMOVED")
public final class CervelloInstrumentSerialNumberDisassociateEvent extends CervelloEvent {

	/**
	 * See {@link CervelloEvent#CervelloEvent(Object)}.
	 * 
	 * @param source
	 *            the {@code Object} that generated this event
	 */
	public CervelloInstrumentSerialNumberDisassociateEvent(final Object source) {
		// Uses the source-only constructor, so getCervello on this event returns null.
		super(source);
	}
}
