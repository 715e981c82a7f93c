/*
 * Event published under the MLM ADDED topic when such an instrument is added. It carries only the
 * sender and the instrument.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/mlm/ADDED")
public final class MLMInstrumentAddedEvent extends InstrumentEvent {

	public MLMInstrumentAddedEvent(Object source, IInstrument instrument) {
		super(source, instrument);
	}

}
