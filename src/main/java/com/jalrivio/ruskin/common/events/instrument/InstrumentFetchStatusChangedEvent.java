/*
 * Event reporting whether the instrument with the given serial id has started or stopped fetching.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/fetchstatus/CHANGED")
public final class InstrumentFetchStatusChangedEvent extends EventObject {

    private final String serialId;
    private final boolean fetching;

    public InstrumentFetchStatusChangedEvent(final Object source,
            final String serialId, final boolean fetching) {
        super(source);
        this.serialId = serialId;
        this.fetching = fetching;
    }

    public String getSerialId() {
        return serialId;
    }

    /**
     * True while fetching is in progress and false once it stops, as set by the publisher.
     */
    public boolean isFetching() {
        return fetching;
    }
}
