/*
 * Event published under the wifi ADDED topic when such an instrument is added. It carries only the
 * sender and the instrument.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/wifi/ADDED")
public final class WifiInstrumentAddedEvent extends InstrumentEvent {

	public WifiInstrumentAddedEvent(Object source, IInstrument instrument) {
		super(source, instrument);
	}

}
