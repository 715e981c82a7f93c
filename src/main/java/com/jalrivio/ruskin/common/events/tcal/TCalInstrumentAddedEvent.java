package com.jalrivio.ruskin.common.events.tcal;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.calibration.ITCalInstrument;

/**
 * Contains information about a TCal instrument which has been added. Listeners interested in instrument addition may
 * listen for events with topic 'com/jalrivio/ruskin/events/tcal/ADDED'.
 */
@Topic(topic = "com/jalrivio/ruskin/events/tcal/ADDED")
public final class TCalInstrumentAddedEvent extends TCalInstrumentEvent {

        /**
         * Constructor.
         *
         * @param pSource     the object on which this event initially occurred
         * @param pInstrument the instrument which was added
         */
            public TCalInstrumentAddedEvent(final Object pSource, final ITCalInstrument pInstrument) {
                // The added instrument is held by the base class, and the topic annotation routes
                // this event to ADDED listeners.
                super(pSource, pInstrument);
            }

    }
