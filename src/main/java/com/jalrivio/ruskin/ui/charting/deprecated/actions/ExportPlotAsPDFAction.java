package com.jalrivio.ruskin.ui.charting.deprecated.actions;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * This class contains all of the handlers for the 'Export PDF' Menu Item
 * 
 */
public class ExportPlotAsPDFAction extends ExportPlotBaseAction {
    /**
     * Default format is PDF, but the dialog's choice can override it.
     */
    public ExportPlotAsPDFAction(IWorkbenchWindow window) {
        super(window, "PDF", RBRFileTypeID.PDF);
    }

    public ExportPlotAsPDFAction(PlotExporterProvider provider) {
        super(provider, "PDF", RBRFileTypeID.PDF);
    }
}
