/*
 * Event published under the shutdown REQUESTED topic, naming by serial ID the instrument that
 * should shut down.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/shutdown/REQUESTED")
public class InstrumentShutdownEvent extends EventObject {

    /**
     * Stored as given, with no null check.
     */
    private final String serialID;

    public InstrumentShutdownEvent(Object source, String serialID) {
        super(source);
        this.serialID = serialID;
    }

    public String getSerialID() {
        return serialID;
    }

}
