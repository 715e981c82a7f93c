package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;

/**
 * This event should be posted to notify listeners that the charting model annotation type changes filtering should be applied
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/annotation/FILTERING")
public final class DatasetChartingModelAnnotationFilteringEvent extends DatasetChartingModelEvent
{
    /**
     * The model supplies the source and the datasource, so it must be non-null.
     */
    public DatasetChartingModelAnnotationFilteringEvent(DatasetChartingModel model) {
        this(model, model.getDatasource(), model);
    }

    public DatasetChartingModelAnnotationFilteringEvent(Object source, String datasource, DatasetChartingModel model) {
        super(source, datasource, model);
    }
}
