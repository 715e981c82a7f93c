/*
 * Builds a PDF page that compares the calibrations of one logger channel. For each calibration,
 * the gap between calibrated and measured values is plotted against the measured temperature. The
 * public method opens the document and sets the footer, then builds one single-series dataset per
 * calibration. It passes those to the private chart method, which draws a JFreeChart plot straight
 * onto the writer's direct content. The inherited docWriter field links the two methods, so the
 * chart step must run after the writer is assigned and the document opened.
 */
package com.jalrivio.ruskin.data.logger2.tcal;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.filewriters.CreatePDFCertificate;
import com.jalrivio.ruskin.data.tcal.TcalCalibrationComparisonData;
import com.jalrivio.ruskin.images.Activator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.RGB;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.osgi.framework.Bundle;

public class L2TcalCalibrationComparisonCertificate extends CreatePDFCertificate {
   

    private static final Logger LOG = Logger.getLogger(L2TcalCalibrationComparisonCertificate.class);
    
    /**
     * Writes the whole certificate to filePath; errors are logged, not thrown to the caller.
     */
    public void createTCalComparisonCertificate(String filePath, String loggerID, String serial, Integer channel, TcalCalibrationComparisonData data) {
        // Page size comes from the facility options, with a 10-point margin on each side.
        Document document = new Document(PageSize.getRectangle(RuntimeOptions.getFacilityDocumentSize()), 10, 10, 10, 10);
        
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            // The chart method reads this field, so it must be set before createTCalImageFile is
            // called.
            docWriter = PdfWriter.getInstance(document, fos);
            
            // The false argument leaves page numbers out of the centred footer.
            HeaderFooter footer = new HeaderFooter(new Phrase(RuntimeOptions.getFacilityFooterText()), false);
            footer.setAlignment(Element.ALIGN_CENTER);
            footer.setBorder(Rectangle.NO_BORDER);
            document.setFooter(footer);
            // The document has to be open before content is added or the direct content is drawn
            // on.
            document.open();
 
            //create the RBR logo
            Bundle bundle = Activator.getDefault().getBundle();
            Path path = new Path("icons/factory/certificate/RBR_logo.png");
            URL url = FileLocator.find(bundle, path, Collections.emptyMap());
            Image rbrLogo = Image.getInstance(url);
            // Scales the logo to 15% of its natural size.
            rbrLogo.scalePercent(15f); 
            rbrLogo.setAlignment(8);
            rbrLogo.setIndentationLeft(10f);
            
            //create paragraphs
            Paragraph title = new Paragraph("Temperature stability analysis", HELVETICA_20_BOLD);
            title.setAlignment(Element.ALIGN_CENTER);
            title.setSpacingAfter(5f);
            // channel must not be null, since toString is called on it directly.
            StringBuilder sb = new StringBuilder().append("Logger ID: ").append(loggerID).append("    ").append("Serial No: ").append(serial).append("    ").append("Channel No: ").append(channel.toString());
            Paragraph loggerInfo = new Paragraph(sb.toString(), HELVETICA_12_BOLD);
            loggerInfo.setAlignment(Element.ALIGN_CENTER);
            loggerInfo.setSpacingAfter(20f);
            
            //get the calibration data as xydataset (for each calibration done)
            List<XYSeriesCollection> collectionsList = new ArrayList<XYSeriesCollection>();
           
            Double[] measured = data.getMeasuredData();
            // One dataset per calibration, so each one gets its own renderer and colour in the
            // chart. Each series is named after that calibration's time.
            for (int i = 0; i < data.getNumberOfCalibrations(); i++) {
                XYSeries series = new XYSeries(TimeUtils.formatInstantForCalibrationSeriesName(data.getCalibrationTime(i)));
                Double[] calibratedData = data.getCalibratedDataDifferenceFromMeasured(i);
                // x is measured[j] and y is the difference for point j, so measured must have at
                // least as many entries as each difference array.
                for (int j = 0; j < calibratedData.length; j++) {
                    series.add(measured[j], calibratedData[j]);
                }
                XYSeriesCollection collection = new XYSeriesCollection();
                collection.addSeries(series);
                collectionsList.add(collection);
            }
            
            // Drawn before the paragraphs are added, onto the current page at a fixed position
            // rather than in the text flow.
            createTCalImageFile(collectionsList.toArray(new XYDataset[collectionsList.size()]), "");
            
            document.add(rbrLogo);
            document.add(title);
            document.add(loggerInfo);
            // Sets the PDF metadata for creator, subject and title, e.g. title "L123 calibration"
            // for logger ID "L123".
            document.addCreator("RBR");
            document.addSubject("Calibration certificate");
            StringBuilder sbTitle = new StringBuilder().append(loggerID).append(" calibration");
            document.addTitle(sbTitle.toString());
         } catch (DocumentException de) {
             LOG.error(de.getMessage());
         } catch (IOException ioe) {
             LOG.error(ioe.getMessage());
         }
         // Runs after success or a caught exception, finishing the PDF output.
         document.close();
    
    }

    /**
     * Draws the datasets as a 500 by 500 point chart with the given title string. Dataset i uses
     * renderer i.
     */
    private void createTCalImageFile(XYDataset[] xyDataset, String string) {
        ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
        XYPlot plot = new XYPlot();
        JFreeChart chart = new JFreeChart("",JFreeChart.DEFAULT_TITLE_FONT,plot, true);
        
        for (int i = 0; i < xyDataset.length; i++) {
            chart.getXYPlot().setDataset(i, xyDataset[i]);
            
            XYItemRenderer renderer = new StandardXYItemRenderer();
            plot.setRenderer(i,renderer);
            //get the colour
            int colourSize = RBRPreferences.getChannelRgbDefaults().length;
            int colourIndex = i;
            if (i >= colourSize) {
                colourIndex = i % colourSize; 
            }
            RGB rgb = RBRPreferences.getChannelRgbDefaults()[colourIndex];
            Color color =  new Color(rgb.red, rgb.green, rgb.blue);
            renderer.setSeriesPaint(i, color);   
            // Each dataset holds a single series at index 0, so this is the paint that is actually
            // shown.
            renderer.setSeriesPaint(0, color); 
        }
        
            
        NumberAxis rangeAxis = new NumberAxis("Error (\u00B0C)");
        plot.setRangeAxis(rangeAxis);
        
        // Zero is not forced into either axis, so small errors spread over the full plot height.
        rangeAxis.setAutoRange(true);
        rangeAxis.setAutoRangeStickyZero(false);
        rangeAxis.setAutoRangeIncludesZero(false);
        
        NumberAxis axis = new NumberAxis("Temperature (\u00B0C)");
        axis.setAutoRangeStickyZero(false);
        axis.setAutoRangeIncludesZero(false);
        axis.setAutoRange(true);
        plot.setDomainAxis(axis);
        plot.setOrientation(PlotOrientation.VERTICAL);
        
        chart.setTitle(new TextTitle(string, new Font("Helvetica",Font.BOLD, 15)));     
        chart.setBackgroundPaint(java.awt.Color.white);
        chart.setBorderVisible(false);
        
        // The chart is drawn into a template and placed on the page's direct content, so it is not
        // part of the paragraph flow.
        PdfContentByte dc = docWriter.getDirectContent();
        PdfTemplate tp = dc.createTemplate(500, 500);

        Graphics2D g2 = tp.createGraphics(500, 500, new DefaultFontMapper());

        Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, 500);
        chart.draw(g2, r2D, null);

        g2.dispose();
        // Puts the template's lower-left corner 38 points right of and 100 points above the page's
        // lower-left corner.
        dc.addTemplate(tp, 38, 100);
    }
}
