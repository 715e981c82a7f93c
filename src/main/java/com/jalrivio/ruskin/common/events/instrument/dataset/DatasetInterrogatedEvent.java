/*
 * Event published under the dataset ADDED topic once a dataset has been read from an instrument.
 * The serial ID goes to SerialEvent.
 */
package com.jalrivio.ruskin.common.events.instrument.dataset;

import com.jalrivio.ruskin.common.events.SerialEvent;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.gen4.Dataset;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/dataset/ADDED")
public class DatasetInterrogatedEvent extends SerialEvent {

    /**
     * Kept exactly as passed in; the constructor does not check it for null.
     */
    private final Dataset dataset;

    public DatasetInterrogatedEvent(Object source, String serialId, Dataset dataset) {
        super(source, serialId);

        this.dataset = dataset;
    }

    public Dataset getDataset() {
        return dataset;
    }

}
