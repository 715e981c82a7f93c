package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;

/**
 * This event should be posted when an annotation of the charting model has been selected, for a given datasource
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/annotation/SELECTED")
public final class DatasetChartingModelAnnotationSelectedEvent extends DatasetChartingModelEvent
{
    public DatasetChartingModelAnnotationSelectedEvent(DatasetChartingModel model)
    {
        // The model supplies the source and the datasource, so it must be non-null.
        this(model, model.getDatasource(), model);
    }

    public DatasetChartingModelAnnotationSelectedEvent(Object source, String datasource, DatasetChartingModel model) {
        super(source, datasource, model);
    }
}
