/*
 * Signals that a dataset was removed; the dataset itself is held and exposed by DatasetEvent.
 */
package com.jalrivio.ruskin.common.events.dataset;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.dataset.IDataset;

@Topic(topic = "com/jalrivio/ruskin/events/dataset/REMOVED")
public final class DatasetRemovedEvent extends DatasetEvent
{
    public DatasetRemovedEvent(Object source, IDataset dataset)
    {
        super(source, dataset);
    }
}
