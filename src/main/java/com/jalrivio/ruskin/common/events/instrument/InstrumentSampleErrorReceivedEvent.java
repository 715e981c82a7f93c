package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

/**
 * Marker type to indicate that an error has been received from a particular Instrument.
 */
@Topic(topic = "com/jalrivio/ruskin/events/instrument/sample/error/RECEIVED")
public final class InstrumentSampleErrorReceivedEvent extends InstrumentEvent {
    
    /**
     * The error is held by reference; because the field is final, the event keeps pointing at the
     * same error object for its whole life.
     */
    private final L2Error error;
    
    /**
     * Creates a new {@code InstrumentSampleErrorReceivedEvent} to indicate that the provided {@link L2Error}
     * from the given {@code instrument} should be sent as a {@link Topic} to all subscribers of
     * {@link InstrumentSampleErrorReceivedEvent}s.
     *
     * @param source
     *            the source
     * @param instrument
     *            the {@link IInstrument} from which {@code error} came
     * @param error
     *            a {@link L2Error} from {@code instrument}
     */
    public InstrumentSampleErrorReceivedEvent(final Object source, final IInstrument instrument, final L2Error error) {
        // Source and instrument are kept by the superclass; only the error is stored here.
        super(source, instrument);
        this.error = error;
    }
    
    /**
     * Returns the {@link L2Error} from an {@link IInstrument}.
     *
     * @return {@link L2Error} from the {@link IInstrument}
     */
    public L2Error getError() {
        // This returns the stored reference as it stands, so a null error given at construction
        // comes back as null.
        return this.error;
    }
}
