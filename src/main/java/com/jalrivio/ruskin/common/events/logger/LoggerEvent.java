package com.jalrivio.ruskin.common.events.logger;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

/**
 * Abstract <code>LoggerEvent</code> for derived application level events.
 *
 */
abstract class LoggerEvent extends EventObject {

	/**
	 * Instrument the event concerns, which may differ from the event source.
	 */
	private final ICoreInstrument instrument;

	/**
	 * @param instrument -
	 *                   {@link ICoreInstrument} sending the event
	 */
	public LoggerEvent(final ICoreInstrument instrument) {
		// Uses the instrument as both source and subject of the event.
		this(instrument, instrument);
	}

	/**
	 * @param source     -
	 *                   the object sending the event
	 * @param instrument -
	 *                   {@link ICoreInstrument} the event is about
	 */
	public LoggerEvent(Object source, final ICoreInstrument instrument) {
		super(source);
		this.instrument = instrument;
	}

	/** @return instrument of the event. */
	public ICoreInstrument getInstrument() {
		return instrument;
	}

	/** @return <code>true</code> if the instrument is the <code>serialId</code>. */
	public boolean isInstrument(final String serialId) {
		// Throws NullPointerException when the instrument is null; serialId may be null and then
		// yields false unless the instrument id is null too.
		return instrument.getSerialID().equals(serialId);
	}
}
