/*
 * Event published when an instrument has been initialized, carrying the source and instrument.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/INITIALIZED")
public final class InstrumentInitializedEvent extends InstrumentEvent {

    public InstrumentInitializedEvent(final Object source,
            final IInstrument instrument) {
        super(source, instrument);
    }
}
