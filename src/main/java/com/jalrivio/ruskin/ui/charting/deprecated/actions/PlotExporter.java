/*
 * Exports one JFreeChart at a fixed pixel width and height, choosing PDF or PNG by the type
 * argument; any other type writes nothing. The PDF path reuses a single PdfExportRunnable built in
 * the constructor, so its target file is set just before each run.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.actions;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.ui.charting.ui.action.PdfExportRunnable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * This class is used as a helper in exporting charts as and images can be
 * output in both PDF and PNG format using two techniques
 *
 */
public class PlotExporter {
    private final JFreeChart chart;
    private final int width;
    private final int height;
    private final PdfExportRunnable pdfExport;

    public PlotExporter(int width, int height, JFreeChart chart) {
        this.chart = chart;
        this.width = width;
        this.height = height;
        pdfExport = new PdfExportRunnable(width, height, this.chart);
    }

    public void export(File file, RBRFileTypeID type) throws InvocationTargetException, InterruptedException,
            IOException {
        if (type == RBRFileTypeID.PDF) {
            exportToPdf(file);
        } else if (type == RBRFileTypeID.PNG) {
            exportToPng(file);
        }
    }

    public void export(String filename, RBRFileTypeID type) throws InvocationTargetException, InterruptedException,
            IOException {
        // Lets callers such as the export actions pass the path typed in the dialog.
        export(new File(filename), type);
    }

    protected void exportToPdf(File file) throws InvocationTargetException, InterruptedException {
        pdfExport.setFile(file);
        // Runs the PDF writer in a progress dialog on the active shell, forked to a worker thread
        // and without a cancel button.
        new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, false, pdfExport);
    }

    protected void exportToPng(File file) throws IOException {
        ChartUtilities.saveChartAsPNG(file, this.chart, this.width, this.height);
    }
}
