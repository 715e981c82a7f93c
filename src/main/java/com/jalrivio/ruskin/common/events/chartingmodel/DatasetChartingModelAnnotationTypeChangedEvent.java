/*
 * Carries progress information on the annotationType CHANGED topic: an amount done, a total and a
 * text, all fixed at construction. It extends EventObject directly, so it has no datasource or
 * model.
 */
package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * This event should be posted when the charting model annotation type has been changed, for a given datasource
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/dataset/charting/model/annotationType/CHANGED")
public final class DatasetChartingModelAnnotationTypeChangedEvent extends EventObject
{
    /**
     * Nothing ties progress to total; for example, progress 3 of total 10 is stored as given, and
     * no ratio is derived here.
     */
    private final int progress;

    private final int total;

    private final String progressText;

    public DatasetChartingModelAnnotationTypeChangedEvent(Object source, int progress, int total, String progressText) {
        super(source);
        this.progress = progress;
        this.total = total;
        this.progressText = progressText;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }

    public String getProgressText() {
        return progressText;
    }
}
