/*
 * Immutable event published when an instrument starts or stops streaming. It pairs the
 * instrument's serial ID with the new state.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/streamstatus/CHANGED")
public final class InstrumentStreamStatusChangedEvent extends EventObject {

    private final String serialId;

    /**
     * True when the instrument is now streaming, and false when streaming has stopped.
     */
    private final boolean streaming;

    public InstrumentStreamStatusChangedEvent(Object source, String serialId, boolean streaming) {
        super(source);
        // Neither value is checked, so a null serial ID is accepted.
        this.serialId = serialId;
        this.streaming = streaming;
    }

    public String getSerialId() {
        return serialId;
    }

    public boolean isStreaming() {
        return streaming;
    }

}
