/*
 * Exports a chart as a one-page PDF file while reporting progress. The constructor stores the
 * target file, the pixel size and the chart. run opens the file, builds a PdfDocument of that
 * size, draws the chart to a bitmap at the same size, adds it as an image, renders and writes the
 * document, then closes it, naming each step on the monitor.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfImage;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.jfree.chart.JFreeChart;

public class LongRunningOperation implements IRunnableWithProgress {
    private final File file;
    private final int width;
    private final int height;
    private final JFreeChart chart;


    public LongRunningOperation(final File file, final int width, final int height, final JFreeChart chart) {
        super();
        this.file = file;
        this.width = width;
        this.height = height;
        this.chart = chart;
    }

    @Override
    public void run(final IProgressMonitor monitor) throws InterruptedException {
        monitor.beginTask(Messages.RuskinChartPanel_17, 100);
        monitor.setTaskName(Messages.RuskinChartPanel_18);
        // Try-with-resources closes the file stream even when a PDF step throws; on success the
        // stream closes after pdf.close().
        try (final OutputStream out = new BufferedOutputStream(new FileOutputStream(file))){
            monitor.worked(5);
            monitor.setTaskName(Messages.RuskinChartPanel_19);
            final PdfDocument pdf = new PdfDocument(width, height);
            monitor.worked(15);
            monitor.setTaskName(Messages.RuskinChartPanel_20);
            pdf.addAuthor("Vendor - www.vendor.example");
            final BufferedImage chartImage = chart.createBufferedImage(width, height);
            pdf.add(new PdfImage(chartImage, 1));
            monitor.worked(35);
            pdf.renderContent();
            pdf.write(out);

            monitor.setTaskName(Messages.RuskinChartPanel_24);
            pdf.close();
            monitor.worked(5);
            monitor.setTaskName(Messages.RuskinChartPanel_25);
        } catch (final IOException _e) {
            _e.printStackTrace();
            monitor.done();
            throw new UncheckedIOException(_e);
        }
        monitor.done();
    }


}
