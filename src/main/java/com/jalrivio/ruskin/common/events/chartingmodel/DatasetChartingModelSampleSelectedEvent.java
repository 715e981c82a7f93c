/*
 * Posted on the sample SELECTED topic for a charting model and has no state of its own. The
 * one-argument form makes the model the source and reads its datasource, so the model must not be
 * null.
 */
package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;

@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/sample/SELECTED")
public final class DatasetChartingModelSampleSelectedEvent extends DatasetChartingModelEvent
{
    public DatasetChartingModelSampleSelectedEvent(DatasetChartingModel model)
    {
        this(model, model.getDatasource(), model);
    }

    public DatasetChartingModelSampleSelectedEvent(Object source, String datasource, DatasetChartingModel model)
    {
        super(source, datasource, model);
    }
}
