package com.jalrivio.ruskin.ui.charting.deprecated.actions;

import com.jalrivio.ruskin.data.dataset.IDataset;

/**
 * This is an interface to provide access to what provides a plot to be
 * exported.
 * 
 */
public interface PlotExporterProvider {
    /**
     * Callers treat a null exporter as meaning nothing is exportable.
     */
    PlotExporter getExporter();

    /**
     * Providers are matched by identity against this dataset.
     */
    IDataset getExportDataset();
}
