/*
 * Posted on the renderer CHANGED topic for a charting model. It has an isScheduleEvent flag that
 * only the constructor taking a boolean can set.
 */
package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;

/**
 * This event should be posted to notify listeners that the renderers of the {@link DatasetChartingModel} have changed.
 */
@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/renderer/CHANGED")
public final class DatasetChartingModelRenderersChangedEvent extends DatasetChartingModelEvent {

    /**
     * Not final because it is assigned after the chained constructor returns. Every other
     * constructor leaves it false.
     */
    private boolean isScheduleEvent;

    public DatasetChartingModelRenderersChangedEvent(DatasetChartingModel model) {
        this(model, model.getDatasource(), model);
    }

    public DatasetChartingModelRenderersChangedEvent(Object source, String datasource, DatasetChartingModel model) {
        super(source, datasource, model);
    }

    public DatasetChartingModelRenderersChangedEvent(DatasetChartingModel model, boolean isScheduleEvent) {
        this(model, model.getDatasource(), model);
        // Assigned after this(...) because Java requires the constructor call to come first.
        this.isScheduleEvent = isScheduleEvent;
    }

    public boolean isScheduleEvent() {
        return isScheduleEvent;
    }

}
