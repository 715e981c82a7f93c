/*
 * Signals that a dataset was added; the dataset itself is held and exposed by DatasetEvent.
 */
package com.jalrivio.ruskin.common.events.dataset;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.dataset.IDataset;

@Topic(topic = "com/jalrivio/ruskin/events/dataset/ADDED")
public final class DatasetAddedEvent extends DatasetEvent
{
    public DatasetAddedEvent(Object source, IDataset dataset)
    {
        super(source, dataset);
    }
}
