/*
 * Writes a one-page pressure calibration certificate as a PDF. createPCalCertificate opens an
 * iText document on the given path, builds a four-column table through createTable, and works out
 * a symmetric vertical range from the largest residual and the sensor rating. It then has
 * createPCalImageFile draw a JFreeChart residual plot at a fixed position before any flowing text
 * is added. createPCalImageFile depends on the docWriter field, which createPCalCertificate sets
 * and opens first. DocumentException and IOException are logged rather than thrown, and the
 * document is closed after them.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.images.Activator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.osgi.framework.Bundle;

/** Generates the PDF pressure calibration certificate.
 */

public class CreatePDFCertificate
{
    private static final Logger LOG = Logger.getLogger(CreatePDFCertificate.class);

    protected static final Font HELVETICA_10_NORMAL = new Font(Font.HELVETICA, 10, Font.NORMAL);
    protected static final Font HELVETICA_10_BOLD = new Font(Font.HELVETICA, 10, Font.BOLD);
    protected static final Font HELVETICA_12_NORMAL = new Font(Font.HELVETICA, 12, Font.NORMAL);
    protected static final Font HELVETICA_12_BOLD = new Font(Font.HELVETICA, 12, Font.BOLD);
    protected static final Font HELVETICA_15_BOLD = new Font(Font.HELVETICA, 15, Font.BOLD);
    protected static final Font HELVETICA_20_BOLD = new Font(Font.HELVETICA, 20, Font.BOLD);
    protected static final Font HELVETICA_15_BOLD_UNDERLINE = new Font(Font.HELVETICA, 15, Font.BOLD | Font.UNDERLINE);
    /**
     * Courier is monospaced, so digits in the table columns line up. createTable switches to the
     * 10-point variants when there are more than 8 rows.
     */
    protected static final Font tableValueText = new Font(Font.COURIER, 12, Font.NORMAL);
    protected static final Font coefficientText = new Font(Font.COURIER, 12, Font.BOLD);
    protected static final Font tableValueSmallText = new Font(Font.COURIER, 10, Font.NORMAL);
    protected static final Font tableValueSmallText_8 = new Font(Font.COURIER, 8, Font.NORMAL);
    protected static final Font coefficientSmallText = new Font(Font.COURIER, 10, Font.BOLD);
    protected static final Font coefficientSmallText_8 = new Font(Font.COURIER, 8, Font.BOLD);
    protected static final String loggerLabel = "Logger ID: ";
    protected static final String serialLabel = "Serial No: ";
    protected static final String channelLabel = "Channel No: ";
    protected static final String tableTitle3 = "Residuals";
    protected static final String tableTitle4 = "Coefficients";
    protected static final String operatorName = "Operator Name:        ";
    protected static final String operatorSig = "Operator Signature: ___________________________";
    protected static final String calibrationDateLabel = "Calibration Date: ";
    protected static final String measurementDateLabel = "Measurement Date: ";
    protected static final String printDateLabel = "Print Date: ";
    protected static final String filename = "File Name:           ";
    
    private static final String ratingLabel = "Sensor rating: ";

    private static final String pcalTitleText = "Pressure Calibration Certificate";
    private static final String pcalTableTitle1 = "Applied\npressure";
    private static final String pcalTableTitle2 = "Measured\npressure";
    protected static final String pcalTableTitleDbar = "(dbar)";

    /**
     * createPCalCertificate uses 4 decimals for applied pressure and residuals, 6 for measured
     * pressure and 12 for coefficients. format2Decimal labels the % FS lines on the chart.
     */
    protected static final NumberFormat format15Decimal = new DecimalFormat("0.000000000000000");
    protected static final NumberFormat format12Decimal = new DecimalFormat("0.000000000000");
    protected static final NumberFormat format8Decimal = new DecimalFormat("0.00000000");
    protected static final NumberFormat format6Decimal = new DecimalFormat("0.000000");
    protected static final NumberFormat format5Decimal = new DecimalFormat("0.00000");
    protected static final NumberFormat format4Decimal = new DecimalFormat("0.0000");
    protected static final NumberFormat format3Decimal = new DecimalFormat("0.000");
    protected static final NumberFormat format2Decimal = new DecimalFormat("0.00");
    protected static final NumberFormat format1Decimal = new DecimalFormat("0.0");

    /**
     * Bound to the current document by createPCalCertificate and read by createPCalImageFile. It
     * stays null until the first certificate is started, so calling createPCalImageFile before
     * that throws a NullPointerException.
     */
    protected PdfWriter docWriter; 
    /**
     * Set on each call from the search loop's limit, or from the largest residual when no limit
     * matches.
     */
    private double verticalRange = 0;
    
    /** This generates and saves a pcal certificate. 
     * 
     * @param filePath		The location to write the certificate.
     * @param loggerID		The logger ID string.
     * @param serial		The serial number.
     * @param values		Rows with applied pressure in column 0, measured pressure in column 1,
     * 							the residuals in column 2 and the coefficients in column 3.
     * @param ratingString	The logger rating as "2000 dbar", in a String.
     * @param calibrationDate	The calibration time shown next to the signature.
     * @param hexFileName	The file name printed under the calibration date.
     */
    public void createPCalCertificate(String filePath, String loggerID, String serial, Double[][] values, String ratingString, long calibrationDate, String hexFileName)
    {
        // will come as "2000 dbar", but need just 2000
        Integer rating = Integer.parseInt(ratingString.replace(" dbar", ""));

        // Page size is looked up by the name that RuntimeOptions supplies, with 10-point margins
        // on every side. The rating is parsed before the try block, so a rating not in the "N
        // dbar" form throws NumberFormatException before any file is created.
        Document document = new Document(PageSize.getRectangle(RuntimeOptions.getFacilityDocumentSize()), 10, 10, 10, 10);

        try
        {
            String opName = RuntimeOptions.getOperator();
            
            // Creates or truncates the file at once, so a failure further on leaves an incomplete
            // file at filePath.
            FileOutputStream fos = new FileOutputStream(filePath);
 
            // The writer has to be bound before open() and before createPCalImageFile, which draws
            // through it.
            docWriter = PdfWriter.getInstance(document, fos);

            // get things set up
            HeaderFooter footer = new HeaderFooter(new Phrase(RuntimeOptions.getFacilityFooterText()), false);
            footer.setAlignment(Element.ALIGN_CENTER);
            footer.setBorder(0);

            // Set before open() so the footer already applies on the first page.
            document.setFooter(footer);

            document.open();

            // get the logo image
            Bundle bundle = Activator.getDefault().getBundle();
            // Resolved inside the plug-in bundle of the images Activator, not on the file system.
            Path path = new Path("icons/factory/certificate/RBR_logo.png");
            URL url = FileLocator.find(bundle, path, Collections.emptyMap());
            Image rbrLogo = Image.getInstance(url);
            rbrLogo.scalePercent(15); //change image's width and height
            // UNDERLYING makes the logo draw beneath the following text, so the centred title can
            // share its vertical space.
            rbrLogo.setAlignment(Image.UNDERLYING);
            rbrLogo.setIndentationLeft(10f);
            
            Paragraph paragraph1 = new Paragraph(pcalTitleText, HELVETICA_20_BOLD);
            paragraph1.setAlignment(Element.ALIGN_CENTER);
            paragraph1.setSpacingAfter(5);
            
            // Produces two lines, for example "Logger ID: X    Serial No: Y    Sensor rating: 2000
            // dbar" and then "Specified accuracy: 0.05%FS (2000 dbar)".
            String loggerInfo = new StringBuilder()
                    .append(loggerLabel).append(loggerID)
                    .append("    ")
                    .append(serialLabel).append(serial)
                    .append("    ")
                    .append(ratingLabel).append(ratingString)
                    .append("\n" + "Specified accuracy: 0.05%FS (").append(ratingString).append(")")
                    .toString();
            Paragraph paragraph2 = new Paragraph(loggerInfo, HELVETICA_12_BOLD);
            paragraph2.setAlignment(Element.ALIGN_CENTER);
            paragraph2.setSpacingAfter(10);
            
            // 330 looks OK for leaving space under the table for printing
            PdfPTable table = createTable(values, pcalTableTitle1, pcalTableTitle2, format4Decimal, format6Decimal, format4Decimal, format12Decimal);
            table.setSpacingAfter(330f);

            // The vertical range follows the largest residual: the first multiple
            // of 0.01% FS above it, with some head room.
            Double largestResidualValue = 0.;
            XYSeries series = new XYSeries("Residuals");
            for (Double[] value : values)
            {
                // value[2] is the residual
                if ( value[0] != null && value[2] != null ) {
                    series.add(value[0], value[2]);
                    // A NaN residual is still plotted but does not count toward the maximum. For
                    // example, residuals -0.35, 0.2 and NaN give 0.35, because the absolute value
                    // is used.
                    largestResidualValue = value[2].isNaN() ? largestResidualValue : Math.max(largestResidualValue, Math.abs(value[2]));
                }
            }
            
            XYDataset xyDataset = new XYSeriesCollection(series);

            // Steps through limits of 0.01%, 0.02%, up to 0.99% of the rating and takes the first
            // one above the largest residual, with 50% head room. Example: rating 2000 and largest
            // residual 0.35 give limit 0.4 (0.02%) and range 0.6. A residual at or above 0.99% of
            // the rating uses the residual itself with the same head room.
            verticalRange = largestResidualValue * (double)3 / (double)2;
            for ( int i = 1; i < 100; i++ ) {
                double percent = 0.0001 * i;
                double limit = rating * percent;
                if ( largestResidualValue < limit ) {
                    verticalRange = limit * (double)3 / (double)2;
                    break;
                }
            }
            
            // Drawn now, straight onto the first page at fixed coordinates, independent of the
            // paragraphs added afterwards. The rating is passed on for the % FS labels.
            createPCalImageFile(xyDataset, verticalRange, rating, "Residuals vs. Pressure", "Pressure (dbar)", "Residuals (dbar)");

            Paragraph paragraph3 = new Paragraph(operatorSig, HELVETICA_15_BOLD);
            paragraph3.setAlignment(Element.ALIGN_LEFT);
            // This placeholder text counts as no name, so the operator line and the author
            // metadata are left blank.
            if ( opName.equals("Operator name") ) opName = "";
            paragraph3.add(new StringBuilder().append("\n").append(operatorName).append(opName).toString());
            paragraph3.setSpacingBefore(10);
            paragraph3.setSpacingAfter(15);
            paragraph3.setIndentationLeft(40f);

            // The 300-point left indent pushes the date and file-name block toward the right side
            // of the page.
            Paragraph paragraph8 = new Paragraph();
            paragraph8.setIndentationLeft(300f);
            paragraph8.setFont(HELVETICA_12_BOLD);
            paragraph8.add(calibrationDateLabel);
            paragraph8.add(TimeUtils.formatInstantForSignature(calibrationDate));

            // add the file name here
            paragraph8.add(new StringBuilder().append("\n").append(filename).append(hexFileName).toString());

            // The add order sets the page flow: logo, title, logger info, table, signature block,
            // then the date block.
            document.add(rbrLogo);
            document.add(paragraph1);
            document.add(paragraph2);
            document.add(table);
            document.add(paragraph3);
            document.add(paragraph8);

            // Uses opName after the placeholder check, so the author can be an empty string.
            document.addAuthor(opName);
            document.addCreator("RBR");
            document.addSubject("Calibration certificate");
            document.addTitle(loggerID + " calibration");

        }
        catch (DocumentException de)
        {
            // Only the message is logged and the method returns normally, so callers get no sign
            // that the PDF may be incomplete.
            LOG.error(de.getMessage());
        }
        catch (IOException ioe)
        {
            LOG.error(ioe.getMessage());
        }

        // Sits outside the try block so the document is still closed after either caught
        // exception.
        document.close();
    }


    /**
     * Plots the residuals over a range of plus or minus limits and draws the accuracy band at two
     * thirds of limits, which undoes the 3/2 head room. Example: limits 0.6 puts the band lines at
     * ±0.4. It then renders the chart into a 500x300 template on docWriter's direct content, so
     * docWriter must be bound and the document open.
     */
    protected void createPCalImageFile(XYDataset xyDataset, Double limits, Integer guage, String title, String xAxisLabel, String yAxisLabel)
    {
        // setChartTheme is static, so the legacy theme also applies to later charts from
        // ChartFactory elsewhere in the application.
        ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
        // Legend, tooltips and URLs are all turned off.
        JFreeChart chart = ChartFactory.createXYLineChart(title, xAxisLabel, yAxisLabel, xyDataset, PlotOrientation.VERTICAL, false, false, false);
        
        // Set the title and the background color for the chart...
        TextTitle tt = new TextTitle(title, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 15));
        chart.setTitle(tt);
        chart.setBackgroundPaint(Color.white);
        chart.setBorderVisible(false);
        
        // adjust axes
        XYPlot xyplot = (XYPlot) chart.getPlot();
        ValueAxis axisV = xyplot.getRangeAxis();
        axisV.setRange(0-limits, limits);
        // The cast holds because createXYLineChart builds a NumberAxis for the domain.
        NumberAxis axisH = (NumberAxis)xyplot.getDomainAxis();
        axisH.setNumberFormatOverride(new AxisFormat());
        
        // These are the auto-range bounds from the data as it stands now. The band lines and
        // labels are placed relative to them.
        double lowerBoundH = axisH.getRange().getLowerBound();
        double upperBoundH = axisH.getRange().getUpperBound();
        Double lineAnnotationVerticalLocation = limits * 2. / 3;
        
        XYLineAnnotation upperLineAnnotation = new XYLineAnnotation(lowerBoundH, lineAnnotationVerticalLocation, upperBoundH, lineAnnotationVerticalLocation);
        xyplot.addAnnotation(upperLineAnnotation);
        XYLineAnnotation lowerLineAnnotation = new XYLineAnnotation(lowerBoundH, lineAnnotationVerticalLocation * -1, upperBoundH, lineAnnotationVerticalLocation * -1);
        xyplot.addAnnotation(lowerLineAnnotation);

        Double xCenterLocation = lowerBoundH + ((upperBoundH - lowerBoundH) * 0.5);
        Double yCenterLocation = limits - ((limits - lineAnnotationVerticalLocation) / 2);
        
        XYTextAnnotation specifiedAccuracyAnnotation = new XYTextAnnotation(new StringBuilder()
                .append("Specified accuracy: 0.05%FS (").append(guage).append(" dbar)").toString()
                , xCenterLocation, yCenterLocation);
        xyplot.addAnnotation(specifiedAccuracyAnnotation);
        
        // now add % FS annotations.
        Double textAnnotationHorizontalLocation = lowerBoundH + ((upperBoundH - lowerBoundH) * 0.07);
        Double textAnnotationVerticalLocation = limits - (limits / 3) + ((limits / 3) * 0.25);
        // Gives the band line as a percentage of the rating: 0.4 × 100 / 2000 = 0.02, shown as
        // "0.02% FS", and mirrored as "-0.02% FS" below.
        Double percentOfFullScale = ((limits * 2. / 3) * 100) / guage;
        String anotationText = new StringBuilder().append(format2Decimal.format(percentOfFullScale)).append("% FS").toString();
        XYTextAnnotation upperAnnotation = new XYTextAnnotation(anotationText
                , textAnnotationHorizontalLocation, textAnnotationVerticalLocation);
        xyplot.addAnnotation(upperAnnotation);
        XYTextAnnotation lowerAnnotation = new XYTextAnnotation(new StringBuilder().append("-").append(anotationText).toString()
                , textAnnotationHorizontalLocation, textAnnotationVerticalLocation * -1);
        xyplot.addAnnotation(lowerAnnotation);
        
        // a scuffed way of adding the background region using overlapping lines at the correct angle...
        Boolean filledBackground = false;
        // Draws parallel, translucent green diagonal segments with one fixed slope to hatch the
        // band. Each step moves the top end right by 5% of the width and the bottom end down by
        // 20% of the band height. With a line at 0.4, y1 starts at 0.24 and drops by 0.16 per
        // step.
        XYLineAnnotation backgroundLineAnnotation = null;
        double graphLength = upperBoundH - lowerBoundH;
        double x1 = lowerBoundH;
        double y1 = lineAnnotationVerticalLocation - (lineAnnotationVerticalLocation * 2 * 0.2);
        double x2 = lowerBoundH + (graphLength * 0.05);
        double y2 = lineAnnotationVerticalLocation;
        double slope = (y2 - y1) / (x2 - x1);
        while ( !filledBackground ) {
            backgroundLineAnnotation = new XYLineAnnotation(x1, y1, x2, y2
                    , new BasicStroke(1f), new Color(0, 255, 0, 50));
            xyplot.addAnnotation(backgroundLineAnnotation);
            x2 += (graphLength * 0.05);
            y1 -= (lineAnnotationVerticalLocation * 2. * 0.2);
            // Once the bottom end reaches the lower band line it is pinned there, and x1 is
            // recomputed from the slope so the segment keeps its angle.
            if ( y1 <= -lineAnnotationVerticalLocation ) 
            {
                y1 = -lineAnnotationVerticalLocation;
                x1 = -((y2 - y1) / slope - x2);
            }
            // Likewise, the top end is pinned at the right edge, and y2 is recomputed along the
            // same slope.
            if ( x2 >= upperBoundH ) 
            {
                x2 = upperBoundH;
                y2 = slope * (x2 - x1) + y1;
            }
            // Stops once a segment would start past the right edge or end below the lower band
            // line.
            if ( x1 > upperBoundH || y2 < -lineAnnotationVerticalLocation ) 
            {
                filledBackground = true;
            }
        }
        
        // adjust the line etc
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot.getRenderer();
        // The cast holds for createXYLineChart's renderer. Each sample is shown as a filled marker
        // on the line.
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);
        renderer.setSeriesShapesFilled(0, true);
        renderer.setSeriesVisible(0, true);

        // put the image in the document
        PdfContentByte dc = docWriter.getDirectContent();

        // The template is 500x300 points. DefaultFontMapper maps the chart's AWT fonts to PDF
        // fonts while the chart is drawn into it.
        PdfTemplate tp =
                dc.createTemplate(500, 300);
        Graphics2D g2 = tp.createGraphics(500, 300, new DefaultFontMapper());
        Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, 300);
        chart.draw(g2, r2D, null);
        // Ends drawing into the template before it is placed.
        g2.dispose();
        // Places the template's lower-left corner 38 points from the left and 200 points from the
        // bottom of the current page.
        dc.addTemplate(tp, 38, 200);
    }


    /**
     * Builds a header row and then four cells for each data row, so each data row fills exactly
     * one table row. Every row needs at least four entries or indexing throws.
     */
    private PdfPTable createTable(Double[][] data, String heading1, String heading2, NumberFormat col1, NumberFormat col2, NumberFormat col3, NumberFormat col4)
    {
        // title paragraphs
        Paragraph tableHeading1 = new Paragraph(heading1, HELVETICA_15_BOLD);
        Paragraph tableHeading2 = new Paragraph(heading2, HELVETICA_15_BOLD);
        Paragraph tableHeading3 = new Paragraph(tableTitle3, HELVETICA_15_BOLD);
        Paragraph tableHeading4 = new Paragraph(tableTitle4, HELVETICA_15_BOLD);

        PdfPTable table = new PdfPTable(4);//number of columns
        // Relative widths: the coefficient column gets 30 of 90 parts, one third of the table.
        int[] widths = {20, 20, 20, 30};
        try
        {
            // setWidths throws if the array length differs from the column count; the error is
            // only logged.
            table.setWidths(widths);
        }
        catch (DocumentException e)
        {
            LOG.error(e.getMessage());
        }

        PdfPCell title1 = new PdfPCell(tableHeading1);
        title1.setBorderWidth(0);
        title1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Bottom alignment lines single-line headings up with the last line of the two-line ones
        // such as "Applied\npressure".
        title1.setVerticalAlignment(Element.ALIGN_BOTTOM);
        title1.setPaddingBottom(15);
        PdfPCell title2 = new PdfPCell(tableHeading2);
        title2.setBorderWidth(0);
        title2.setHorizontalAlignment(Element.ALIGN_RIGHT);
        title2.setVerticalAlignment(Element.ALIGN_BOTTOM);
        title2.setPaddingBottom(15);
        PdfPCell title3 = new PdfPCell(tableHeading3);
        title3.setBorderWidth(0);
        title3.setHorizontalAlignment(Element.ALIGN_RIGHT);
        title3.setVerticalAlignment(Element.ALIGN_BOTTOM);
        title3.setPaddingBottom(15);
        PdfPCell title4 = new PdfPCell(tableHeading4);
        title4.setBorderWidth(0);
        title4.setHorizontalAlignment(Element.ALIGN_RIGHT);
        title4.setVerticalAlignment(Element.ALIGN_BOTTOM);
        title4.setPaddingBottom(15);

        table.addCell(title1);
        table.addCell(title2);
        table.addCell(title3);
        table.addCell(title4);
        
        for (Double[] element : data)
        {
            for (int j = 0; j < 4; ++j)
            {
                Font font;
                String dataString;
                // Double.equals treats NaN as equal to NaN, so null and NaN values both become a
                // blank cell.
                if ( element[j] != null && ! element[j].equals(Double.NaN)) {
                    if (j == 3)
                    {
                        dataString = col4.format(element[j]);
                        // More than 8 rows switches to 10-point fonts; 8 or fewer keep 12 points.
                        // Coefficients are always bold.
                        font = data.length > 8 ? coefficientSmallText : coefficientText;
                    }
                    else if (j == 2)
                    {
                        dataString = col3.format(element[j]);
                        font = data.length > 8 ? tableValueSmallText : tableValueText;
                    }
                    else if (j == 1)
                    {
                        dataString = col2.format(element[j]);
                        font = data.length > 8 ? tableValueSmallText : tableValueText;
                    }
                    else
                    {
                        dataString = col1.format(element[j]);
                        font = data.length > 8 ? tableValueSmallText : tableValueText;
                    }
                }
                else {
                    // The blank cell keeps four cells per row, so later values don't shift into
                    // the wrong column.
                    dataString = " ";
                    font = data.length > 8 ? tableValueSmallText : tableValueText;
                }

                Paragraph p = new Paragraph(dataString, font);
                PdfPCell cell = new PdfPCell(p);
                cell.setBorderWidth(0);
                // Right alignment, together with a fixed decimal count per column, lines up the
                // decimal points.
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(cell);
            }
        }

        return table;
    }


    /**
     * Formats domain-axis tick labels as whole numbers.
     */
    private static class AxisFormat extends NumberFormat
    {

        private static final long serialVersionUID = 1L;

        public AxisFormat()
        {
            super();
        }

        @Override
        public Number parse(String source,
                        ParsePosition parsePosition)
        {
            return null;
        }

        @Override
        public StringBuffer format(double number,
                        StringBuffer toAppendTo,
                        FieldPosition pos)
        {
            Double numberDouble = Double.valueOf(number);

            // intValue truncates toward zero: 1999.7 shows as "1999" and -0.5 as "0". Values
            // outside the int range saturate at the int limits.
            return toAppendTo.append(numberDouble.intValue());
        }

        @Override
        public StringBuffer format(long number,
                        StringBuffer toAppendTo,
                        FieldPosition pos)
        {
            // Whole-number ticks pass through unchanged.
            return toAppendTo.append(number);
        }

    }

}
