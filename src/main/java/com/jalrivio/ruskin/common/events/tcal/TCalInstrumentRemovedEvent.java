package com.jalrivio.ruskin.common.events.tcal;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.calibration.ITCalInstrument;

/**
 * Contains information about a TCal instrument which has been removed. Listeners interested in instrument removal may
 * listen for events with topic 'com/jalrivio/ruskin/events/tcal/REMOVED'.
 */
@Topic(topic = "com/jalrivio/ruskin/events/tcal/REMOVED")
public final class TCalInstrumentRemovedEvent extends TCalInstrumentEvent {

    /**
     * Constructor.
     *
     * @param pSource     the object on which this event initially occurred
     * @param pInstrument the instrument which was removed
     */
        public TCalInstrumentRemovedEvent(final Object pSource, final ITCalInstrument pInstrument) {
            // The removed instrument is held by the base class, and the topic annotation routes
            // this event to REMOVED listeners.
            super(pSource, pInstrument);
        }

    }
