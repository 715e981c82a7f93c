package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.annotation.Annotation;

/**
 * This event should be posted when the charting model annotation changes in anyway, not including selections of individual instances
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/annotation/CHANGED")
public final class DatasetChartingModelAnnotationChangedEvent extends DatasetChartingModelEvent
{
    private final Annotation annotation;

    public DatasetChartingModelAnnotationChangedEvent(Object source, String datasource, Annotation annotation) {
        // No charting model is attached, so getModel returns null for this event.
        super(source, datasource, null);
        this.annotation = annotation;
    }

    /**
     * The annotation itself becomes the event source.
     */
    public DatasetChartingModelAnnotationChangedEvent(String datasource, Annotation annotation) {
        this(annotation, datasource, annotation);
    }

    public Annotation getAnnotation()
    {
        return this.annotation;
    }
}
