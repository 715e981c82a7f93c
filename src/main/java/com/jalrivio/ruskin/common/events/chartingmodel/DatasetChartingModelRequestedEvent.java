/*
 * Posted on the model REQUESTED topic for a datasource. The two-argument constructor leaves the
 * model null, so subscribers must allow getModel to return null.
 */
package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;

/**
 * Request has been made while loading the {@link DatasetChartingModel}
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/REQUESTED")
public final class DatasetChartingModelRequestedEvent extends DatasetChartingModelEvent
{
    public DatasetChartingModelRequestedEvent(Object source, String datasource)
    {
        this(source, datasource, null);
    }

    public DatasetChartingModelRequestedEvent(Object source, String datasource, DatasetChartingModel model)
    {
        super(source, datasource, model);
    }
}
