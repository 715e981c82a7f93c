/*
 * Event published when an instrument's clock is changed. It records whether the new time lies
 * behind the old one.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/time/CHANGED")
public final class InstrumentTimeChangedEvent extends InstrumentEvent {

    /**
     * If Moving Forwards = false
     */
    private final boolean backwards;

    /**
     * The sender and the instrument are passed separately, so the sender need not be the
     * instrument.
     */
    public InstrumentTimeChangedEvent(Object source, IInstrument instrument, boolean backwards) {
        super(source, instrument);
        this.backwards = backwards;
    }

    public boolean isBackwards() {
        return backwards;
    }

}
