package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

/**
 * Marker type to indicate that a raw string representing information from a particular Instrument has been
 * received.
 */
@Topic(topic = "com/jalrivio/ruskin/events/instrument/rawstream/RECEIVED")
public final class InstrumentRawStreamReceivedEvent extends InstrumentEvent {
    /**
     * The raw string is stored as passed, with no check or copy; null and empty strings pass
     * through unchanged to every subscriber.
     */
    private final String stream;
    
    /**
     * Creates a new {@code InstrumentRawStreamReceivedEvent} to indicate that the provided raw {@link String} from
     * the given {@code instrument} should be sent to as a {@link Topic} to all subscribers of
     * {@link InstrumentRawStreamReceivedEvent}s.
     * 
     * @param source
     *            the source
     * @param instrument
     *            the {@link IInstrument} from which {@code stream} came
     * @param stream
     *            a raw {@link String} from {@code instrument}
     */
    public InstrumentRawStreamReceivedEvent(final Object source, final IInstrument instrument, final String stream) {
        // The instrument goes to the superclass, so subscribers read it from there rather than
        // from this class.
        super(source, instrument);
        this.stream = stream;
    }
    
    // Accessors
    
    /**
     * Returns the raw {@link String} from an {@link IInstrument}.
     * 
     * @return raw {@link String} from the {@link IInstrument}
     */
    public String getStream() {
        // This returns the same String reference the constructor received.
        return this.stream;
    }
}
