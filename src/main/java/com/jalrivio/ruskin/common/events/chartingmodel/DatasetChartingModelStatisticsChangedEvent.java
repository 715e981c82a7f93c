package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;

/**
 * This event should be posted to notify listeners that the statistics of the {@link DatasetChartingModel} have changed.
 */
@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/statistics/CHANGED")
public final class DatasetChartingModelStatisticsChangedEvent extends DatasetChartingModelEvent
{

    /**
     * The model supplies the source and the datasource, so a null model throws
     * NullPointerException.
     */
    public DatasetChartingModelStatisticsChangedEvent(DatasetChartingModel model)
    {
        this(model, model.getDatasource(), model);
    }

    public DatasetChartingModelStatisticsChangedEvent(Object source, String datasource, DatasetChartingModel model)
    {
        super(source, datasource, model);
    }
}
