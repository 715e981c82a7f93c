/*
 * Event sent when dataset interrogation of the instrument with the given serial ID begins. It
 * carries no further data.
 */
package com.jalrivio.ruskin.common.events.instrument.dataset;

import com.jalrivio.ruskin.common.events.SerialEvent;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/dataset/interrogation/STARTED")
public class DatasetInterrogationStartedEvent extends SerialEvent {

    public DatasetInterrogationStartedEvent(Object source, String serialId) {
        super(source, serialId);
    }

}
