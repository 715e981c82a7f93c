/*
 * Builds a pressure calibration certificate as a PDF page. createPCalCertificate parses the
 * numeric rating and turns the rows of values into a four-column table through createTable. It
 * also turns them into a residual-versus-pressure series and picks a symmetric vertical range from
 * the largest residual. createPCalImageFile then renders that series as a chart image with
 * accuracy band lines, labels and a hatched fill. The pieces are added to the inherited document
 * in a fixed order, followed by author, creator, subject and title metadata, and each row of
 * values is read as applied pressure, measured pressure, residual and coefficient at indices 0 to
 * 3.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.pdf.AxisFormat;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfImage;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.PdfUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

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

/**
 * This class creates a PDF File.
 * 
 * 
 */
public class CreatePDFCertificate extends PdfDocument {

    protected final static String loggerLabel = "Logger ID: "; //$NON-NLS-1$
    protected final static String serialLabel = "Serial No: "; //$NON-NLS-1$
    protected final static String channelLabel = "Channel No: "; //$NON-NLS-1$
    protected final static String tableTitle3 = "Residuals"; //$NON-NLS-1$
    protected final static String tableTitle4 = "Coefficients"; //$NON-NLS-1$

    protected final static String operatorName = "Operator Name:        "; //$NON-NLS-1$
    protected final static String operatorSig = "Operator Signature: ___________________________"; //$NON-NLS-1$
    protected final static String calibrationDateLabel = "Calibration Date: "; //$NON-NLS-1$
    protected final static String measurementDateLabel = "Measurement Date: "; //$NON-NLS-1$
    protected final static String printDateLabel = "Print Date: "; //$NON-NLS-1$
    protected final static String filename = "File Name:           "; //$NON-NLS-1$

    private static final String ratingLabel = "Sensor rating: ";

    private static final String pcalTitleText = "Pressure Calibration Certificate";
    /**
     * The embedded line breaks make these headings wrap onto two lines in their header cells.
     */
    private static final String pcalTableTitle1 = "Applied\npressure"; //$NON-NLS-1$
    private static final String pcalTableTitle2 = "Measured\npressure"; //$NON-NLS-1$
    protected final static String pcalTableTitleDbar = "(dbar)"; //$NON-NLS-1$

    /**
     * Shared formatters for the table columns and the percent-of-full-scale label; each pads with
     * zeros to a fixed count of decimals, so 0.5 through format4Decimal prints as 0.5000.
     */
    protected static final NumberFormat format15Decimal = new DecimalFormat("0.000000000000000"); //$NON-NLS-1$
    protected static final NumberFormat format12Decimal = new DecimalFormat("0.000000000000"); //$NON-NLS-1$
    protected static final NumberFormat format8Decimal = new DecimalFormat("0.00000000"); //$NON-NLS-1$
    protected static final NumberFormat format6Decimal = new DecimalFormat("0.000000"); //$NON-NLS-1$
    protected static final NumberFormat format5Decimal = new DecimalFormat("0.00000"); //$NON-NLS-1$
    protected static final NumberFormat format4Decimal = new DecimalFormat("0.0000"); //$NON-NLS-1$
    protected static final NumberFormat format3Decimal = new DecimalFormat("0.000"); //$NON-NLS-1$
    protected static final NumberFormat format2Decimal = new DecimalFormat("0.00"); //$NON-NLS-1$
    protected static final NumberFormat format1Decimal = new DecimalFormat("0.0"); //$NON-NLS-1$

    public CreatePDFCertificate() {
        // Page size is read from RuntimeOptions each time a certificate object is constructed.
        super(RuntimeOptions.getFacilityDocumentSize(), 10, 10, 10, 10);
    }

    /**
     * Plot half-height in dbar, set by createPCalCertificate on each call and passed to
     * createPCalImageFile; it is 0 until the first call.
     */
    private double verticalRange = 0;

    /**
     * Builds the pressure calibration certificate.
     * 
     * @param filePath
     * @param loggerID
     * @param serial
     * @param values
     * @param ratingString
     * @param calibrationDate
     * @param hexFileName
     */
    public void createPCalCertificate(String filePath,
            String loggerID,
            String serial,
            Double[][] values,
            String ratingString,
            long calibrationDate,
            String hexFileName) throws IOException {

        // The rating is ratingString with " dbar" removed, so "100 dbar" gives 100; any other
        // leftover text makes parseInt throw NumberFormatException.
        Integer rating = Integer.parseInt(ratingString.replace(" dbar", ""));
        String opName = RuntimeOptions.getOperator();

        setFooter(PdfUtils.getStandardFooter());
        PdfImage rbrLogo = PdfImage.getImage("icons/factory/certificate/RBR_logo.png", 15f, 10);

        PdfParagraph title = new PdfParagraph(pcalTitleText, HELVETICA_20_BOLD);
        title.setAlignment(1);
        title.setSpacingAfter(5f);

        // Logger ID, serial and rating share one centred line, and the accuracy statement goes on
        // a second line.
        String loggerInfo = loggerLabel + loggerID + "    " + serialLabel + serial + "    " + ratingLabel + ratingString
                + "\nSpecified accuracy: 0.05%FS (" + ratingString + ")";
        PdfParagraph loggerInfoParagraph = new PdfParagraph(loggerInfo, HELVETICA_12_BOLD);
        loggerInfoParagraph.setAlignment(1);
        loggerInfoParagraph.setSpacingAfter(10f);

        // Column formats in order: applied pressure 4 decimals, measured pressure 6, residual 4,
        // coefficient 12.
        PdfTable table = createTable(values, pcalTableTitle1, pcalTableTitle2, format4Decimal, format6Decimal, format4Decimal, format12Decimal);
        // The large spacing after the table leaves a wide vertical gap below it before the
        // operator block.
        table.setSpacingAfter(330);

        // Holds the largest absolute residual and stays 0 when no row has both an applied pressure
        // and a residual.
        Double largestResidualValue = 0d;

        //create the series...
        XYSeries series = new XYSeries(tableTitle3);
        for (Double[] value : values) {
            // Rows missing the applied pressure or the residual are skipped; NaN residuals still
            // enter the series but are kept out of the maximum.
            if (value[0] != null && value[2] != null) {
                series.add(value[0], value[2]);
                largestResidualValue = value[2].isNaN() ? largestResidualValue : Math.max(largestResidualValue, Math.abs(value[2]));
            }
        }

        XYDataset xyDataset = new XYSeriesCollection(series);

        //We iteratively find the proper range; a residual at or above 0.99% of the rating uses the
        //residual itself with the same head room
        verticalRange = largestResidualValue * 3 / 2;
        // Tries limits from 0.01% to 0.99% of the rating in 0.01% steps, takes the first one
        // strictly above the largest residual and adds 50% head room. With rating 100 and a
        // largest residual of 0.03, the limits 0.01, 0.02 and 0.03 fail, 0.04 passes, and the
        // range becomes 0.06. If the largest residual is 0, the first limit of 0.01 gives 0.015.
        for (int i = 1; i < 100; i++) {
            double percent = .0001 * i;
            double limit = rating * percent;

            if (largestResidualValue < limit) {
                verticalRange = limit * 3 / 2;
                break;
            }

        }

        PdfImage plot = createPCalImageFile(xyDataset, verticalRange, rating, "Residuals vs. Pressure", "Pressure (dbar)",
                "Residuals (dbar)");
        // The chart image is added to the document before the logo, title and table.
        add(plot);

        PdfParagraph operator = new PdfParagraph(operatorSig, HELVETICA_15_BOLD);
        operator.setAlignment(0);
        // The placeholder text "Operator name" is treated as no operator, so the name is left
        // blank both on the page and in the author metadata.
        if (opName.equals("Operator name"))
            opName = "";
        operator.add("\n" + operatorName + opName);
        operator.setSpacingBefore(10f);
        operator.setSpacingAfter(15f);
        operator.setIndentationLeft(40f);

        PdfParagraph caldate = new PdfParagraph(calibrationDateLabel, HELVETICA_12_BOLD);
        caldate.setIndentationLeft(300f);
        // The calibration instant is formatted by TimeUtils for signatures, and the hex file name
        // follows on the next line.
        caldate.add(TimeUtils.formatInstantForSignature(calibrationDate));
        caldate.add("\n" + filename + hexFileName);

        add(rbrLogo);
        add(title);
        add(loggerInfoParagraph);
        add(table);
        add(operator);
        add(caldate);

        addAuthor(opName);
        addCreator("RBR");
        addSubject("Calibration certificate");
        addTitle(loggerID + " calibration");

    }

    /**
     * Renders the residual chart with its vertical axis spanning -limits to +limits and horizontal
     * lines at two thirds of limits marking the accuracy band. Text labels and a hatched fill mark
     * out that band, and the result is a 500 by 300 image wrapped in a PdfImage.
     */
    protected PdfImage createPCalImageFile(XYDataset xyDataset, Double limits, Integer guage, String title, String xAxisLabel, String yAxisLabel) {
        // setChartTheme is static, so the legacy theme also applies to any chart created later
        // through ChartFactory.
        ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
        // Legend, tooltips and URLs are all turned off.
        JFreeChart chart = ChartFactory.createXYLineChart(title, xAxisLabel, yAxisLabel, xyDataset, PlotOrientation.VERTICAL, false, false, false);

        chart.setTitle(new TextTitle(title, new Font("Helvetica", Font.BOLD, 15)));
        chart.setBackgroundPaint(Color.white);
        chart.setBorderVisible(false);

        //Set up the residuals axis
        XYPlot xyplot = (XYPlot) chart.getPlot();
        ValueAxis axisV = xyplot.getRangeAxis();
        axisV.setRange(0d - limits, limits);

        //Set up the pressure axis
        NumberAxis axisH = (NumberAxis) xyplot.getDomainAxis();
        axisH.setNumberFormatOverride(new AxisFormat());
        // The domain bounds come from the axis as auto-ranged from the dataset, and every
        // annotation below is placed relative to them.
        double lowerBoundH = axisH.getRange().getLowerBound();
        double upperBoundH = axisH.getRange().getUpperBound();

        // Two thirds of limits recovers the limit chosen in createPCalCertificate before head room
        // was added, so a range of 0.06 gives band lines at ±0.04.
        Double lineAnnotationVerticalLocation = limits * 2d / 3d;
        //draw the spec lines...
        XYLineAnnotation upperLineAnnotation = new XYLineAnnotation(lowerBoundH, lineAnnotationVerticalLocation, upperBoundH,
                lineAnnotationVerticalLocation);
        xyplot.addAnnotation(upperLineAnnotation);

        XYLineAnnotation lowerLineAnnotation = new XYLineAnnotation(lowerBoundH, lineAnnotationVerticalLocation * -1, upperBoundH, lineAnnotationVerticalLocation
                * -1);
        xyplot.addAnnotation(lowerLineAnnotation);

        // The accuracy text is centred horizontally and placed at five sixths of limits, halfway
        // between the band line and the top of the axis.
        Double xCenterLocation = lowerBoundH + (upperBoundH - lowerBoundH) * .5d;
        Double yCenterLocation = limits - (limits - lineAnnotationVerticalLocation) / 2d;

        //draw the 'Specified accuracy: 0.05%FS' text
        XYTextAnnotation specifiedAccuracyAnnotation = new XYTextAnnotation("Specified accuracy: 0.05%FS " + "(" + guage + " dbar)", xCenterLocation,
                yCenterLocation);
        xyplot.addAnnotation(specifiedAccuracyAnnotation);

        Double textAnnotationHorizontalLocation = lowerBoundH + (upperBoundH - lowerBoundH) * .07d;
        // Works out to three quarters of limits, just above the band line, e.g. 0.045 for limits
        // of 0.06; the labels sit 7% of the way across the domain.
        Double textAnnotationVerticalLocation = limits - limits / 3d + (limits / 3d) * .25;

        //We calculate the percent of full scale value
        Double percentOfFullScale = (limits * 2d / 3d) * 100 / guage;
        // The band line as a percentage of the rating: 0.04 dbar on a 100 dbar rating gives 0.04,
        // printed as "0.04% FS", with the lower label taking a leading minus.
        String anotationText = format2Decimal.format(percentOfFullScale) + "% FS";

        //draw the upper 'xx% FS' text
        XYTextAnnotation upperAnnotation = new XYTextAnnotation(anotationText, textAnnotationHorizontalLocation, textAnnotationVerticalLocation);
        xyplot.addAnnotation(upperAnnotation);

        //draw the lower 'xx% FS' text
        XYTextAnnotation lowerAnnotation = new XYTextAnnotation("-" + anotationText, textAnnotationHorizontalLocation, textAnnotationVerticalLocation * -1);
        xyplot.addAnnotation(lowerAnnotation);

        //draw the upper background area...
        Boolean filledBackground = false;
        XYLineAnnotation backgroundLineAnnotation = null;
        double graphLength = upperBoundH - lowerBoundH;

        double x1 = lowerBoundH;
        // Hatching uses parallel translucent green segments inside the band from -L to +L, where L
        // is the band line height. The first segment runs from (lower bound, 0.6L) up to (lower
        // bound plus 5% of the width, L), giving a slope of 0.4L per 5% of width.
        double y1 = lineAnnotationVerticalLocation - .2 * (lineAnnotationVerticalLocation * 2);

        double x2 = lowerBoundH + graphLength * .05;
        double y2 = lineAnnotationVerticalLocation;

        double slope = (y2 - y1) / (x2 - x1);

        // Each pass draws a segment, then moves its top end 5% of the width right and its bottom
        // end 0.4L down, keeping the slope. Once the bottom reaches -L it is clamped there and x1
        // slides right along the slope. Once the top passes the right bound it is clamped and y2
        // is recomputed. The loop ends when x1 has passed the right bound or y2 falls below -L.
        while (!filledBackground) {
            backgroundLineAnnotation = new XYLineAnnotation(x1, y1, x2, y2, new BasicStroke(1), new Color(0, 255, 0, 50));
            xyplot.addAnnotation(backgroundLineAnnotation);

            x2 += graphLength * .05;
            y1 -= .2 * (lineAnnotationVerticalLocation * 2d);

            if (y1 <= -lineAnnotationVerticalLocation) {
                y1 = -lineAnnotationVerticalLocation;
                x1 = -((y2 - y1) / slope - x2);
            }

            if (x2 >= upperBoundH) {
                x2 = upperBoundH;
                y2 = slope * (x2 - x1) + y1;
            }

            if (x1 > upperBoundH || y2 < -lineAnnotationVerticalLocation)
                filledBackground = true;

        }

        //Now we render the data points...
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot.getRenderer();
        // Shapes are switched on so each calibration point is drawn as a filled marker on the
        // line.
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);
        renderer.setSeriesShapesFilled(0, true);
        renderer.setSeriesVisible(0, true);

        //Render the chart to a buffered image
        int width = 500;
        int height = 300;
        BufferedImage chartImage = chart.createBufferedImage(width, height);
        return new PdfImage(chartImage, 1);
    }

    /**
     * Builds a table with four bold header cells followed by one row per data row; the relative
     * widths 20, 20, 20 and 30 give the coefficient column the most room. Each row must hold at
     * least four entries, and col1 to col4 format columns 0 to 3 in that order.
     */
    private PdfTable createTable(Double[][] data, String heading1, String heading2, NumberFormat col1, NumberFormat col2, NumberFormat col3, NumberFormat col4) {
        float[] widths = { 20f, 20f, 20f, 30f };
        PdfTable table = new PdfTable(widths);

        PdfTableCell title1 = new PdfTableCell(new PdfParagraph(heading1, HELVETICA_15_BOLD));
        title1.setHorizontalAlignment(2);
        title1.setVerticalAlignment(2);
        title1.setPaddingBottom(15f);

        PdfTableCell title2 = new PdfTableCell(new PdfParagraph(heading2, HELVETICA_15_BOLD));
        title2.setHorizontalAlignment(2);
        title2.setVerticalAlignment(2);
        title2.setPaddingBottom(15f);

        PdfTableCell title3 = new PdfTableCell(new PdfParagraph(tableTitle3, HELVETICA_15_BOLD));
        title3.setHorizontalAlignment(2);
        title3.setVerticalAlignment(2);
        title3.setPaddingBottom(15f);

        PdfTableCell title4 = new PdfTableCell(new PdfParagraph(tableTitle4, HELVETICA_15_BOLD));
        title4.setHorizontalAlignment(2);
        title4.setVerticalAlignment(2);
        title4.setPaddingBottom(15f);

        table.addCell(title1);
        table.addCell(title2);
        table.addCell(title3);
        table.addCell(title4);

        // smaller fonts are used when there are more than 8 data rows
        for (Double[] element : data) {

            for (int j = 0; j < 4; j++) {

                String dataString;
                PdfFont font;

                // Null and NaN entries become a single-space cell; Double.equals treats NaN as
                // equal to itself, so this check catches NaN where == would not.
                if (element[j] != null && !element[j].equals(Double.NaN)) {

                    if (j == 3) {
                        dataString = col4.format(element[j]);
                        // The coefficient column has its own pair of fonts, separate from the
                        // three value columns.
                        font = (data.length > 8) ? COEFFICIENT_SMALL_TEXT : COEFFICIENT_TEXT;
                    }

                    else if (j == 2) {
                        dataString = col3.format(element[j]);
                        font = (data.length > 8) ? TABLE_VALUE_SMALL_TEXT : TABLE_VALUE_TEXT;
                    }

                    else if (j == 1) {
                        dataString = col2.format(element[j]);
                        font = (data.length > 8) ? TABLE_VALUE_SMALL_TEXT : TABLE_VALUE_TEXT;
                    }

                    else {
                        dataString = col1.format(element[j]);
                        font = (data.length > 8) ? TABLE_VALUE_SMALL_TEXT : TABLE_VALUE_TEXT;
                    }

                }

                else {
                    dataString = " ";
                    font = (data.length > 8) ? TABLE_VALUE_SMALL_TEXT : TABLE_VALUE_TEXT;

                }

                PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, font));
                cell.setHorizontalAlignment(2);
                cell.setVerticalAlignment(1);
                table.addCell(cell);

            }
        }
        return table;
    }

}
