/*
 * Event announcing an updated association between a parent instrument and a sensor, each
 * identified by serial id.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/association/UPDATED")
public class InstrumentAssociationEvent extends EventObject {
    private final String parentSerialId;
    private final String sensorSerialId;

    public InstrumentAssociationEvent(String parentSerialId,
            String sensorSerialId) {
        // The sensor serial id also serves as the event source.
        super(sensorSerialId);
        this.parentSerialId = parentSerialId;
        this.sensorSerialId = sensorSerialId;
    }

    public String getParentSerialId() {
        return parentSerialId;
    }

    public String getSensorSerialId() {
        return sensorSerialId;
    }
}
