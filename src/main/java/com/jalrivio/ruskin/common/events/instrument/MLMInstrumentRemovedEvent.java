/*
 * Event published under the MLM REMOVED topic when such an instrument is removed. It carries only
 * the sender and the instrument.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/mlm/REMOVED")
public final class MLMInstrumentRemovedEvent extends InstrumentEvent {

	public MLMInstrumentRemovedEvent(Object source, IInstrument instrument) {
		super(source, instrument);
	}

}
