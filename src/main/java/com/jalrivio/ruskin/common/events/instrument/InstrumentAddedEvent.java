/*
 * Event published when an instrument is added, carrying the given source and instrument.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/ADDED")
public final class InstrumentAddedEvent extends InstrumentEvent {

    public InstrumentAddedEvent(final Object source,
            final IInstrument instrument) {
        super(source, instrument);
    }
}
