package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Class for exporting the plot as an image or PDF.
 */
public class PlotExporter {
  private final JFreeChart chart;
  private final int width;
  private final int height;
  /**
   * One runnable is reused for every PDF export, and the target file is replaced on it before each
   * run.
   */
  private final PdfExportRunnable pdfExport;

  /**
   * Constructor.
   * 
   * @param width
   * @param height
   * @param chart
   */
  public PlotExporter(int width, int height, JFreeChart chart) {
    this.chart = chart;
    this.width = width;
    this.height = height;
    pdfExport = new PdfExportRunnable(width, height, chart);
  }

  /**
   * Export the chart in the desired format.
   * 
   * @param file the file which contains the data
   * @param type the file type
   * @throws InvocationTargetException if an exception occurs while exporting the chart
   * @throws InterruptedException if the user stops the export while it's progression
   * @throws IOException if an exception occurs while writing the file
   */
  public void export(File file, RBRFileTypeID type) throws InvocationTargetException, InterruptedException, IOException {
    // Any type other than PDF or PNG is silently ignored and no file is produced.
    if (type == RBRFileTypeID.PDF) {
      exportToPdf(file);
    } else if (type == RBRFileTypeID.PNG) {
      exportToPng(file);
    }
  }

  /**
   * Export the chart in the desired format.
   * 
   * @param filename the file name which contains the data
   * @param type the file type
   * @throws InvocationTargetException if an exception occurs while exporting the chart
   * @throws InterruptedException if the user stops the export while it's progression
   * @throws IOException if an exception occurs while writing the file
   */
  public void export(String filename, RBRFileTypeID type) throws InvocationTargetException, InterruptedException, IOException {
    File file = new File(filename);
    export(file, type);
  }

  /**
   * Export the data as a PDF.
   * 
   * @param file the file which contains the data
   * @throws InvocationTargetException if an exception occurs while exporting the chart
   * @throws InterruptedException if the user stops the export while it's progression
   */
  protected void exportToPdf(File file) throws InvocationTargetException, InterruptedException {
    pdfExport.setFile(file);
    // The export runs forked on a background thread and cannot be cancelled. The dialog blocks
    // until it finishes.
    new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, false, pdfExport);
  }

  /**
   * Export the data as a PNG.
   * 
   * @param file the file which contains the data
   * @throws IOException if an exception occurs while writing the file
   */
  protected void exportToPng(File file) throws IOException {
    // A PNG is written synchronously on the calling thread with no progress dialog.
    ChartUtilities.saveChartAsPNG(file, chart, width, height);
  }
}
