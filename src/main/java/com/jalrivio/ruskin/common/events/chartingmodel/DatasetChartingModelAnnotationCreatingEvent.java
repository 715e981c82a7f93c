/*
 * Posted on the annotation CREATING topic while an annotation is being made on a charting model.
 * The shorter constructors use the model as the source and take the datasource from it; the
 * one-argument form leaves the annotation null.
 */
package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;

/**
 * This event should be posted when an annotation is being created on the charting model, for a given datasource
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/annotation/CREATING")
public final class DatasetChartingModelAnnotationCreatingEvent extends DatasetChartingModelEvent
{
    private final Annotation annotation;

    public DatasetChartingModelAnnotationCreatingEvent(DatasetChartingModel model) {
        // The model must be non-null, because getDatasource is called on it while the arguments
        // for the chained constructor are built.
        this(model, model.getDatasource(), model, null);
    }

    public DatasetChartingModelAnnotationCreatingEvent(DatasetChartingModel model, Annotation annotation) {
        this(model, model.getDatasource(), model, annotation);
    }

    public DatasetChartingModelAnnotationCreatingEvent(Object source, String datasource, DatasetChartingModel model, Annotation annotation)
    {
        super(source, datasource, model);
        this.annotation = annotation;
    }

    public Annotation getAnnotation()
    {
        return this.annotation;
    }
}
