/*
 * Event published under the dataset REMOVED topic. It names the removed dataset by label, together
 * with the serial ID of its instrument.
 */
package com.jalrivio.ruskin.common.events.instrument.dataset;

import com.jalrivio.ruskin.common.events.SerialEvent;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/dataset/REMOVED")
public class DatasetRemovedEvent extends SerialEvent {

    /**
     * Label of the removed dataset, stored without any null check.
     */
    private final String datasetLabel;

    public DatasetRemovedEvent(Object source, String serialId, String datasetLabel) {
        super(source, serialId);

        this.datasetLabel = datasetLabel;
    }

    public String getDatasetLabel() {
        return datasetLabel;
    }

}
