/*
 * Package-private base for charting-model events. It holds the datasource name and, optionally,
 * the model that produced the event. Subclasses pass both or only the datasource, which leaves the
 * model null.
 */
package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;

abstract class DatasetChartingModelEvent extends EventObject
{
    private final String datasource;

    private final DatasetChartingModel model;

    public DatasetChartingModelEvent(Object source, DatasetChartingModel model) {
        // Reads the datasource from the model, so the model must not be null in this form.
        this(source, model.getDatasource(), model);
    }

    public DatasetChartingModelEvent(Object source, String datasource) {
        // Leaves the model null, so getModel returns null for events built this way.
        this(source, datasource, null);
    }

    public DatasetChartingModelEvent(Object source, String datasource, DatasetChartingModel model) {
        super(source);
        this.datasource = datasource;
        this.model = model;
    }

    public String getDatasource()
    {
        return this.datasource;
    }

    /**
     * Represents the model that generated the event
     *
     * @return the model which generated the event
     */
    public DatasetChartingModel getModel()
    {
        return this.model;
    }
}
