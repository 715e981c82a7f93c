package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;

/**
 * <p>
 * This event is thrown when one or more managers have a serial number they can
 * use.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/cervello/serialNumber/UPDATED")
public final class CervelloInstrumentSerialNumberUpdateEvent extends CervelloEvent {

	final String serialNumber;

	/**
	 * See {@link CervelloEvent#CervelloEvent(Object)}.
	 * 
	 * @param source
	 *            the {@code Object} that generated this event
	 */
	public CervelloInstrumentSerialNumberUpdateEvent(final Object source, final String serialNumber) {
		// Only the source is passed up, so getCervello on this event returns null.
		super(source);
		// No null check is done, so the serial number may be null.
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
