package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

/**
 * Base class for events about a single instrument.
 */
abstract class InstrumentEvent extends EventObject {

    private final IInstrument instrument;

    /**
     * Uses the instrument as its own event source.
     */
    public InstrumentEvent(final IInstrument instrument) {
        this(instrument, instrument);
    }

    public InstrumentEvent(final Object source, final IInstrument instrument) {
        super(source);
        this.instrument = instrument;
    }

    public IInstrument getInstrument() {
        return instrument;
    }

    /**
     * @param serialID The serialID of the instrument to compare against.
     * @return True if this instrument's serial ID equals the parameter.
     */
    public boolean isInstrument(final String serialID) {
        // Returns false if either serial id is null, rather than treating two nulls as a match.
        if (instrument != null && instrument.getSerialID() != null
                    && serialID != null) {
            return instrument.getSerialID().equals(serialID);
        }
        return false;
    }
}
