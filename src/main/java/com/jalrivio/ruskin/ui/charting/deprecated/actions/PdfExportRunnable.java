/*
 * Renders a JFreeChart into a one-page PDF file of the given width and height while reporting
 * progress. The target file must be set through setFile or setFilename before run; with no file
 * set, run only marks the monitor done. The chart is drawn through a Graphics2D into a template
 * that covers the whole page and is placed at the origin. Fonts are resolved through the supplied
 * mapper. The progress steps add up to the 100 units announced: 5+15+10+5+25+35+5.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.actions;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.jfree.chart.JFreeChart;

class PdfExportRunnable implements IRunnableWithProgress {

    private static final Logger LOG = Logger.getLogger(PdfExportRunnable.class);

    /**
     * Null until a setter is called; both setters replace any earlier target.
     */
    private File file;
    private final FontMapper mapper;
    private final int width;
    private final int height;
    private final JFreeChart chart;

    public PdfExportRunnable(FontMapper mapper, int width, int height, JFreeChart chart) {
        this.mapper = mapper;
        this.width = width;
        this.height = height;
        this.chart = chart;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InterruptedException {
        if(file == null) {
            monitor.done();
            return;
        }

        monitor.beginTask(Messages.RuskinChartPanel_17, 100);
        monitor.setTaskName(Messages.RuskinChartPanel_18);
        // Try-with-resources closes the file stream on both success and failure.
        try(OutputStream out = new BufferedOutputStream( new FileOutputStream(file))) {

            monitor.worked(5);
            monitor.setTaskName(Messages.RuskinChartPanel_19);

            Rectangle pagesize = new Rectangle(width, height);
            // The 50-unit margins do not constrain the chart, because the template is added
            // directly at 0,0 through the direct content.
            Document document = new Document(pagesize, 50, 50, 50, 50);
            monitor.worked(15);
            monitor.setTaskName(Messages.RuskinChartPanel_20);

            // The writer has to be attached to the document before open so that the page content
            // reaches the stream.
            PdfWriter writer = PdfWriter.getInstance(document, out);
            document.addAuthor("Acme Instruments - www.acme-instruments.example"); //$NON-NLS-1$
            monitor.worked(10);
            monitor.setTaskName(Messages.RuskinChartPanel_21);

            document.open();
            monitor.worked(5);
            monitor.setTaskName(Messages.RuskinChartPanel_22);

            PdfContentByte cb = writer.getDirectContent();
            PdfTemplate tp = cb.createTemplate(width, height);
            Graphics2D g2 = tp.createGraphics(width, height, mapper);
            monitor.worked(25);
            monitor.setTaskName(Messages.RuskinChartPanel_23);

            // The chart fills the full page area; for example, an 800 by 600 page gives an 800 by
            // 600 drawing area.
            Rectangle2D r2D = new Rectangle2D.Double(0, 0, width, height);

            chart.draw(g2, r2D);
            // Disposing the graphics finishes drawing into the template before the template is
            // placed on the page.
            g2.dispose();
            cb.addTemplate(tp, 0, 0);
            monitor.worked(35);
            monitor.setTaskName(Messages.RuskinChartPanel_24);

            // Closing the document writes the PDF out; the try block then closes the underlying
            // stream.
            document.close();
            monitor.worked(5);
            monitor.setTaskName(Messages.RuskinChartPanel_25);

        } catch (Exception e) {
            // Errors are logged and passed on to the caller as an unchecked exception; a partly
            // written file may be left on disk.
            LOG.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            // Marks the monitor done whether the export succeeded or threw.
            monitor.done();
        }
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFilename(String filename) {
        this.file = new File(filename);
    }
}
