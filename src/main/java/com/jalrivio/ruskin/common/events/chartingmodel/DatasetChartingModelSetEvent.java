package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;

/**
 * This event should be posted to notify listeners that the {@link DatasetChartingModel} has been set and is ready.
 */
@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/SET")
public final class DatasetChartingModelSetEvent extends DatasetChartingModelEvent {

    /**
     * Takes the datasource from the model, so the model must be non-null; the source is kept
     * separate.
     */
    public DatasetChartingModelSetEvent(Object source, DatasetChartingModel model) {
        this(source, model.getDatasource(), model);
    }

    public DatasetChartingModelSetEvent(Object source, String datasource, DatasetChartingModel model) {
        super(source, datasource, model);
    }
}
