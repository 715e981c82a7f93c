package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfImage;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.jfree.chart.JFreeChart;

/**
 * A runnable class to export the chart to PDF format. This is used to put up a progress dialog to keep the user
 * informed.
 */
public class PdfExportRunnable implements IRunnableWithProgress {
  private static final Logger LOG = Logger.getLogger(PdfExportRunnable.class);

  private File file;
  private final int width;
  private final int height;
  private final JFreeChart chart;

  /**
   * Construct and initialize a {@link PdfExportRunnable}.
   * 
   * @param width
   * @param height
   * @param chart
   */
  public PdfExportRunnable(int width, int height, JFreeChart chart) {
    this.width = width;
    this.height = height;
    this.chart = chart;
  }

  @Override
  public void run(IProgressMonitor monitor) throws InterruptedException {
    // Without a file the task is simply closed and nothing is written.
    if (file == null) {
      monitor.done();
      return;
    }

    monitor.beginTask(Messages.RuskinChartPanel_17, 100);
    monitor.setTaskName(Messages.RuskinChartPanel_18);

    // try-with-resources closes the stream even when rendering fails. Errors are logged here
    // and passed on to the caller as an unchecked exception.
    try(OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      monitor.worked(5);
      monitor.setTaskName(Messages.RuskinChartPanel_19);

      PdfDocument pdf = new PdfDocument(width, height);
      monitor.worked(15);
      monitor.setTaskName(Messages.RuskinChartPanel_20);

      pdf.addAuthor("Acme Instruments - www.acme-instruments.example"); //$NON-NLS-1$
      monitor.worked(10);
      monitor.setTaskName(Messages.RuskinChartPanel_21);

      // The chart is rasterised at the requested pixel size and placed on a page of the same width
      // and height.
      BufferedImage chartImage = chart.createBufferedImage(width, height);
      pdf.add(new PdfImage(chartImage, 0));
      // The worked units add up to 70 of the 100 declared, so the bar never reaches full before
      // done() is called.
      monitor.worked(35);

      pdf.renderContent();
      pdf.write(out);
      monitor.setTaskName(Messages.RuskinChartPanel_24);

      pdf.close();
      monitor.worked(5);
      monitor.setTaskName(Messages.RuskinChartPanel_25);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      throw new RuntimeException(e);
    } finally {
      monitor.done();
    }
  }

  /**
   * Set output file to write PDF data.
   * 
   * @param file
   */
  public void setFile(File file) {
    this.file = file;
  }

  public void setFilename(String filename) {
    file = new File(filename);
  }
}
