/*
 * Posted on the viewable time range CHANGED topic for a charting model and has no state of its
 * own. The one-argument form uses the model as the source and reads its datasource, so the model
 * must be non-null.
 */
package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;

@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/viewabletimerange/CHANGED")
public final class DatasetChartingModelViewableTimeRangeChangedEvent extends DatasetChartingModelEvent
{

    public DatasetChartingModelViewableTimeRangeChangedEvent(DatasetChartingModel model)
    {
        this(model, model.getDatasource(), model);
    }

    public DatasetChartingModelViewableTimeRangeChangedEvent(Object source, String datasource, DatasetChartingModel model)
    {
        super(source, datasource, model);
    }
}
