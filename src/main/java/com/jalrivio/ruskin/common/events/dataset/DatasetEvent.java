/*
 * Holds the dataset for the added and removed events, which differ only in their topic.
 */
package com.jalrivio.ruskin.common.events.dataset;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.data.dataset.IDataset;

public abstract class DatasetEvent extends EventObject
{
    /**
     * Final and set once in the constructor, with no null check.
     */
    private final IDataset dataset;

    public DatasetEvent(Object source, IDataset dataset)
    {
        super(source);
        this.dataset = dataset;
    }

    public IDataset getDataset()
    {
        return dataset;
    }
}
