/*
 * Builds a fluorometer calibration certificate from one
 * FluorometerCalibrationCertificateInformation by filling the content hooks of
 * OpticalPDFCertificate. getCertitficate constructs the certificate and then calls
 * buildCertificate, so every hook below reads calibrationInfo, which is set once in the
 * constructor. The main body is a results table with the per-sample core data table on the left
 * and the coefficients table on the right. It also supplies a plot of the stored calibration
 * errors against the reference values, an equation image, and title, subject, operator and date
 * metadata taken from the same information object.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.FluorometerCalibrationData;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class FluorometerPDFCertificate extends OpticalPDFCertificate {

  private static final String TITLE_TEXT = "Fluorometer Calibration Certificate";

  /**
   * One heading per core data column, in the same order as the switch in createCoreDataTable; the
   * trailing newline on each heading adds a blank line under it in the header cell.
   */
  private final String[] coreDataHeadings = new String[] {"Reference\nmethod\n", "Reference\n", "Voltage\nRatio, Vr\n", "Measured\n", "Calibration\nError\n"};

  private static final String plotTitle = "Calibration error vs. Chlorophyll a";
  private static final String plotXAxisLabel = "Chl (\u00b5g/L) ";
  private static final String plotYAxisLabel = "Error (\u00b5g/L) ";

  private final FluorometerCalibrationCertificateInformation calibrationInfo;

  /**
   * buildCertificate runs before the instance is returned, so callers get a fully built
   * certificate rather than a bare one.
   */
  public static FluorometerPDFCertificate getCertitficate(final FluorometerCalibrationCertificateInformation info) throws IOException {
    final FluorometerPDFCertificate certificate = new FluorometerPDFCertificate(info);
    certificate.buildCertificate();

    return certificate;
  }

  /**
   * Defaults to portrait orientation.
   */
  protected FluorometerPDFCertificate(final FluorometerCalibrationCertificateInformation calibration) {
    this(calibration, false);
  }

  protected FluorometerPDFCertificate(final FluorometerCalibrationCertificateInformation calibration, final boolean isLandscape) {
    super(isLandscape);
    this.calibrationInfo = calibration;
  }

  private PdfTable createCoefficientsTable() {
    // Two equal columns, so the heading cell below needs a colspan of 2 to cover the full width.
    final float[] colsWidth = {1, 1};

    final PdfTable table;
    table = new PdfTable(colsWidth);
    table.setWidthPercentage(100);
    table.setHorizontalAlignment(2);

    // ------------------------------------
    // INSERTION OF THE TABLE HEADERS
    // ------------------------------------
    final PdfParagraph tableHeading1 = new PdfParagraph("Coefficients", HELVETICA_10_BOLD);

    final PdfTableCell title1 = new PdfTableCell(tableHeading1);
    title1.setHorizontalAlignment(2);
    title1.setVerticalAlignment(0);
    title1.setPaddingBottom(5);
    title1.setColspan(2);
    table.addCell(title1);

    // The coefficients are added under the prefix "C" after the heading cell, so they fill the
    // rows beneath it.
    addCoefficients(table, "C", calibrationInfo.getCoefficients());

    return table;
  }

  protected PdfTable createCoreDataTable() {
    // Relative widths for five columns, one per coreDataHeadings entry; the row loop takes its
    // column count from this array, so adding a column also needs a new heading and a new switch
    // case.
    final float[] colsWidth = {1.5f, 1f, 1f, 1f, 1.2f};

    final PdfTable table;
    table = new PdfTable(colsWidth);
    table.setWidthPercentage(100);
    table.setHorizontalAlignment(0);

    // ------------------------------------
    // INSERTION OF THE TABLE HEADERS
    // ------------------------------------
    for (final String heading : this.coreDataHeadings) {
      final PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_12_BOLD);

      final PdfTableCell title = new PdfTableCell(columnTitle);
      title.setHorizontalAlignment(2);
      title.setVerticalAlignment(2);
      title.setPaddingBottom(5);
      table.addCell(title);
    }

    // ------------------------------------
    // INSERTION OF THE DIFFERENT RESULTS
    // ------------------------------------
    final FluorometerCalibrationData data = calibrationInfo.getData();
    // The row count comes from the reference array, so the voltage ratio, measured and reference
    // method arrays must be at least that long.
    for (int i = 0; i < data.getReference().length; ++i) {
      for (int j = 0; j < colsWidth.length; ++j) {

        String dataString;
        switch (j) {
          case 1: // REFERENCE
            dataString = String.format("%.3f", data.getReference()[i]);
            break;
          case 2: // VOLTAGE RATIO
            dataString = String.format("%.7f", data.getVoltageRatio()[i]);
            break;
          case 3: // MEASURED
            dataString = String.format("%.3f", data.getMeasured()[i]);
            break;
          case 4: // CALIBRATION ERROR
            // The error is computed here from the measured and reference values, while getPlots
            // reads the stored calibration error array instead.
            dataString = String.format("%.3f", getCalibrationError(data.getMeasured()[i], 3, data.getReference()[i], 3, 3));
            break;
          // Column 0 falls through to the default and shows the reference method text as it is,
          // with no number formatting.
          default: // REFERENCE METHOD
            dataString = data.getReferenceMethod()[i];
        }

        final PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8));
        cell.setHorizontalAlignment(2);
        cell.setVerticalAlignment(1);
        table.addCell(cell);
      }
    }

    // A closing row spanning all five columns shows the temperature rounded to one decimal; for
    // example 20.04 prints as "Temperature: 20.0 °C" after a blank line.
    final PdfParagraph paragraph = new PdfParagraph("\nTemperature: " + String.format("%.1f", calibrationInfo.getTemperature()) + " \u00B0C", TABLE_VALUE_SMALL_TEXT_8);
    final PdfTableCell cell = new PdfTableCell(paragraph);
    cell.setHorizontalAlignment(2);
    cell.setVerticalAlignment(1);
    cell.setColspan(colsWidth.length);
    table.addCell(cell);

    return table;
  }

  @Override
  protected PdfPlot getPlots() {

    final FluorometerCalibrationData data = calibrationInfo.getData();
    final XYSeries series = new XYSeries("Residuals");

    // The loop is bounded by the calibration error array and indexes the reference array with the
    // same index, so the reference array must be at least as long.
    for (int i = 0; i < data.getCalibrationError().length; ++i) {
      series.add(data.getReference()[i], data.getCalibrationError()[i]);
    }

    return PdfPlot.getPlot(new XYSeriesCollection(series), getPlotTitle(), getPlotXAxisLabel(), getPlotYAxisLabel(), 500, 150, 10);

  }

  /**
   * The title and both axis labels come through protected getters, so subclasses can change plot
   * text without rebuilding the plot.
   */
  protected String getPlotTitle() {
    return plotTitle;
  }

  protected String getPlotXAxisLabel() {
    return plotXAxisLabel;
  }

  protected String getPlotYAxisLabel() {
    return plotYAxisLabel;
  }

  /**
   * Creates a table containing the core calibration data and the coefficients.
   *
   * @return the results table
   */
  private PdfTable createResultsTable(final int spacingAfter) {
    // The core data table gets three quarters of the width and the coefficients table one quarter.
    final float[] colsWidth = {3, 1};

    final PdfTable table = new PdfTable(colsWidth);
    table.setWidthPercentage(90);
    table.setHorizontalAlignment(1);

    // Core data table:
    final PdfTableCell leftColumn = new PdfTableCell();
    leftColumn.addElement(createCoreDataTable());
    table.addCell(leftColumn);

    // Coefficients table:
    final PdfTableCell rightColumn = new PdfTableCell();
    rightColumn.addElement(createCoefficientsTable());
    table.addCell(rightColumn);

    // spacingAfter is the gap left below the results table; getCalibrationInfo passes it in from
    // getResultsTableSpacing.
    table.setSpacingAfter(spacingAfter);

    return table;
  }

  @Override
  public byte[] getBytes() throws IOException {
    return super.getBytes();
  }

  @Override
  protected PdfContent getEquations() throws IOException {
    return getEquation("icons/factory/certificate/FL(CHL)_Equation.pdf", 0.3f);
  }

  @Override
  protected PdfParagraph getCalibrationInfo() {
    final PdfParagraph calibrationParagraph;
    calibrationParagraph = new PdfParagraph(HELVETICA_12_BOLD);
    calibrationParagraph.add(createResultsTable(getResultsTableSpacing()));
    return calibrationParagraph;
  }

  /**
   * Protected so subclasses can change the gap below the results table, which is 60 here.
   */
  protected int getResultsTableSpacing() {
    return 60;
  }

  @Override
  protected FluorometerCalibrationCertificateInformation getCalibrationInformation() {
    return calibrationInfo;
  }

  @Override
  protected String getFileName() {
    return "";
  }

  @Override
  protected PdfParagraph getInstrumentInfo() {
    final PdfParagraph loggerInfoParagraph;
    loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_12_BOLD);
    loggerInfoParagraph.setAlignment(1);
    loggerInfoParagraph.setSpacingAfter(40);

    return loggerInfoParagraph;
  }

  @Override
  protected long getMeasurementDate() {
    return calibrationInfo.getMeasurementDate();
  }

  @Override
  protected long getIssueDate() {
    return calibrationInfo.getIssueDate();
  }

  @Override
  protected String getMetadataTitle() {
    // The metadata title and the subject are built the same way, for example "12345 Fluorometer
    // calibration" for serial number 12345.
    return calibrationInfo.getSerialNumber() + " Fluorometer calibration";
  }

  @Override
  public String getOperator() {
    return calibrationInfo.getOperator();
  }

  @Override
  protected String getSubject() {
    return calibrationInfo.getSerialNumber() + " Fluorometer calibration";
  }

  @Override
  public String getTitle() {
    return TITLE_TEXT;
  }
}
