/*
 * Event published when an instrument is removed, carrying the source and instrument.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/REMOVED")
public final class InstrumentRemovedEvent extends InstrumentEvent {

    public InstrumentRemovedEvent(final Object source,
            final IInstrument instrument) {
        super(source, instrument);
    }
}
