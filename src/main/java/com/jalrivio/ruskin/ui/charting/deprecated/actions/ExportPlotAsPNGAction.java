package com.jalrivio.ruskin.ui.charting.deprecated.actions;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * This class contains all of the handlers for the 'Export PNG' Menu Item
 * 
 *
 */
public class ExportPlotAsPNGAction extends ExportPlotBaseAction  {
    /**
     * Default format is PNG, but the dialog's choice can override it.
     */
    public ExportPlotAsPNGAction(IWorkbenchWindow window) {
        super(window, "PNG", RBRFileTypeID.PNG );
    }

    public ExportPlotAsPNGAction(PlotExporterProvider provider) {
        super(provider, "PNG", RBRFileTypeID.PNG );
    }

    
}
