/*
 * Event published under the pa10 ADDED topic when such an instrument is added. It carries only the
 * sender and the instrument.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/rbrglobal/ruskin/events/pa10/ADDED")
public final class PA10InstrumentAddedEvent extends InstrumentEvent {

	public PA10InstrumentAddedEvent(Object source, IInstrument instrument) {
		super(source, instrument);
	}

}
