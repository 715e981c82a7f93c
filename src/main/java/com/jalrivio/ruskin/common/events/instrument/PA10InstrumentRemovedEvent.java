/*
 * Event published under the pa10 REMOVED topic when such an instrument is removed. It carries only
 * the sender and the instrument.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/rbrglobal/ruskin/events/pa10/REMOVED")
public class PA10InstrumentRemovedEvent extends InstrumentEvent {

	public PA10InstrumentRemovedEvent(Object source, IInstrument instrument) {
		super(source, instrument);
	}

}
