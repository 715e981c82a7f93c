/*
 * Builds a portrait PDF conductivity calibration certificate from one
 * ConductivityCalibrationCertificateInformation object. The constructor stores that object and
 * adds a unit suffix to table headings and plot axis labels: uS/cm for freshwater and mS/cm for
 * any other type. getCertificate then calls the inherited buildCertificate. getCalibrationInfo
 * lays out the body in a fixed order: a results table that holds the core data table and the
 * coefficients table, an equation image, the bath table with the cell constant, a plot of error
 * against conductivity, and an error-against-temperature plot only when temperature-correction
 * data exists. The other overrides pass fields of the information object through as file name,
 * dates, operator and metadata text.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationBathData;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationData;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationTemperatureCorrectionData;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfImage;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CCalXLSToPDFCertificate extends PortraitPdfCertificate {
  private static final String CELL_CONSTANT_LABEL = "Cell Constant @T15S35 = ";
  private static final String CELL_CONSTANT_UNITS_LABEL = " 1/cm";
  private static final String REFERENCE_LABEL = "References: ";
  private static final String TABLE_TITLE = "Coefficients";
  private static final String TITLE_TEXT = "Conductivity Calibration Certificate";
  private static final String FRESHWATER_UNITS = "uS/cm";
  private static final String MARINE_UNITS = "mS/cm";
  /**
   * Column headings for the core data table; entries 1, 3 and 4 get the unit suffix appended in the
   * constructor, so the order here must match the indices used in setupHeadingsWithCorrectUnits.
   */
  private final String[] coreDataHeadings = new String[] {
    "Reference\nResistance\n(ohm)",
    "Reference\nConductivity\n",
    "Voltage\nRatio, V\n",
    "Measured\nConductivity\n",
    "Calibration\nError\n"
  };
  /**
   * Five headings, one for each column of the five-column bath table; only the last one gets a
   * unit suffix.
   */
  private final String[] bathDataHeadings = new String[] {
    "Bath\n ",
    "Voltage\nRatio\n",
    "Temperature\n(ITS-90)",
    "Salinity\n(PSS-78)",
    "Conductivity\n"
  };
  /**
   * The axis labels stay incomplete until the constructor appends units; both plots use the Y
   * label.
   */
  private String plotXAxisLabel = "Conductivity ";
  private String plotYAxisLabel = "Error ";
  private final ConductivityCalibrationCertificateInformation calibrationInfo;

  /**
   * The certificate is built right away, so any IOException from buildCertificate reaches the
   * caller.
   */
  public static CCalXLSToPDFCertificate getCertificate(ConductivityCalibrationCertificateInformation calibrationInfo) throws IOException {
    CCalXLSToPDFCertificate certificate = new CCalXLSToPDFCertificate(calibrationInfo);
    certificate.buildCertificate();

    return certificate;
  }

  /**
   * Units are added once per instance; these arrays are instance fields, so each new certificate
   * starts from the bare heading text.
   */
  public CCalXLSToPDFCertificate(ConductivityCalibrationCertificateInformation calibrationInfo) {
    this.calibrationInfo = calibrationInfo;
    setupHeadingsWithCorrectUnits();
  }

  /**
   * Adds one bold header row, then one row of five cells per bath, then one cell spanning all
   * columns with the cell constant; an empty bath list leaves only the header and the
   * cell-constant row.
   */
  private PdfTable createBathDataTable(int spacingAfter) {
    PdfTable table = new PdfTable(5);
    table.setWidthPercentage(60);

    for (String heading : this.bathDataHeadings) {
      PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_10_BOLD);
      PdfTableCell title = new PdfTableCell(columnTitle);
      title.setHorizontalAlignment(2);
      title.setVerticalAlignment(2);
      title.setPaddingBottom(2f);
      table.addCell(title);
    }

    List<ConductivityCalibrationBathData> bathDataList = this.calibrationInfo.getBathData();
    PdfFont font = TABLE_VALUE_SMALL_TEXT_8;
    for(ConductivityCalibrationBathData bathData : bathDataList) {
      for(int col = 0; col < table.getNumberOfColumns(); col++) {
        String valueLabel = "";
        // The font is reset for each column, so only the bath-name column uses the coefficient
        // font.
        font = TABLE_VALUE_SMALL_TEXT_8;
        switch(col) {
        case 0:
          font = COEFFICIENT_SMALL_TEXT;
          valueLabel = bathData.getBathName();
          break;
        case 1:
          valueLabel = String.format("%.7f",bathData.getVoltageRatio());
          break;
        case 2:
          valueLabel = String.format("%.5f",bathData.getTemperature());
          break;
        case 3:
          valueLabel = String.format("%.4f",bathData.getSalinity());
          break;
        case 4:
          valueLabel = String.format("%.4f", bathData.getConductivity());
          break;
        default:
          continue;
        }

        PdfTableCell cell = new PdfTableCell(new PdfParagraph(valueLabel, font));
        cell.setHorizontalAlignment(2);
        cell.setVerticalAlignment(1);
        table.addCell(cell);
      }
    }

    // The cell constant is shown to five decimals, e.g. 1.234567 becomes "Cell Constant @T15S35 =
    // 1.23457 1/cm".
    PdfParagraph p = new PdfParagraph(CELL_CONSTANT_LABEL + String.format("%.5f",this.calibrationInfo.getCellConstant()) + CELL_CONSTANT_UNITS_LABEL, TABLE_VALUE_SMALL_TEXT_8);
    PdfTableCell cell = new PdfTableCell(p);
    cell.setHorizontalAlignment(1);
    cell.setVerticalAlignment(1);
    cell.setColspan(table.getNumberOfColumns());
    table.addCell(cell);
    table.setSpacingAfter(spacingAfter);

    return table;
  }

  /**
   * Two columns in a 1:1.5 width ratio under a title spanning both; the C coefficients are always
   * listed, while X correction coefficients and a spacer row before them appear only when that
   * array is non-null and non-empty.
   */
  private PdfTable createCoefficientsTable() {
    float[] colsWidth = {1f, 1.5f};
    PdfTable table = new PdfTable(colsWidth);
    table.setWidthPercentage(100);
    table.setHorizontalAlignment(2);

    // Paragraph for column title
    PdfParagraph tableHeading1 = new PdfParagraph("\n" + TABLE_TITLE, HELVETICA_10_BOLD);
    PdfTableCell title1 = new PdfTableCell(tableHeading1);
    title1.setHorizontalAlignment(2);
    title1.setVerticalAlignment(2);
    title1.setPaddingBottom(5f);
    title1.setColspan(2);
    table.addCell(title1);

    // For each coefficient present add the coefficient label and value to table
    addCoefficients(table, "C", this.calibrationInfo.getCoefficients());

    if(this.calibrationInfo.getCorrectionCoefficients() != null && this.calibrationInfo.getCorrectionCoefficients().length > 0) {
      addCoefficientSpacer(table, COEFFICIENT_SMALL_TEXT_8);
      addCoefficients(table, "X", this.calibrationInfo.getCorrectionCoefficients());
    }

    return table;
  }

  /**
   * The row count comes from the calibration error array, and every other data array is read at
   * the same index, so each must be at least that long.
   */
  private PdfTable createCoreDataTable() {
    PdfTable table = new PdfTable(5);
    for (String heading : this.coreDataHeadings) {
      PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_10_BOLD);
      PdfTableCell title = new PdfTableCell(columnTitle);
      title.setHorizontalAlignment(2);
      title.setVerticalAlignment(2);
      title.setPaddingBottom(5f);
      table.addCell(title);
    }

    ConductivityCalibrationData data = this.calibrationInfo.getData();
    for(int idx = 0; idx < data.getCalibrationError().length; idx++) {
      // A NaN reference resistance is printed as "open" and not as a number.
      if(Double.isNaN(data.getReferenceResistance()[idx])) {
        table.addCell(new PdfTableCell(new PdfParagraph("open", TABLE_VALUE_SMALL_TEXT_8), 2, 1));
      }
      else {
        table.addCell(new PdfTableCell(new PdfParagraph(String.format("%.3f",data.getReferenceResistance()[idx]), TABLE_VALUE_SMALL_TEXT_8), 2, 1));
      }
      table.addCell(new PdfTableCell(new PdfParagraph(String.format("%.4f",data.getReferenceConductivity()[idx]), TABLE_VALUE_SMALL_TEXT_8), 2, 1));
      table.addCell(new PdfTableCell(new PdfParagraph(String.format("%.6f",data.getVoltageRatio()[idx]), TABLE_VALUE_SMALL_TEXT_8), 2, 1));
      table.addCell(new PdfTableCell(new PdfParagraph(String.format("%.4f", data.getMeasuredConductivity()[idx]), TABLE_VALUE_SMALL_TEXT_8), 2, 1));
      // This column is recomputed from the measured and reference conductivity of the row and is
      // not read from the stored calibration error array.
      table.addCell(new PdfTableCell(new PdfParagraph(String.format("%.4f", getCalibrationError(data.getMeasuredConductivity()[idx], 4, data.getReferenceConductivity()[idx], 4, 4)), TABLE_VALUE_SMALL_TEXT_8), 2, 1));
    }

    return table;
  }

  /**
   * Y range is 0.003 for marine data and 3 for freshwater, a factor of 1000 that matches the mS/cm
   * to uS/cm change in units; points are reference conductivity against the stored calibration
   * error.
   */
  private PdfPlot createCoreResidualPlot() {
    int plotWidth = 500;
    int plotHeight = 140;

    double rangeAxis = 0.003;
    if(this.calibrationInfo.getConductivityType() == ConductivityCalibrationCertificateInformation.ConductivityType.FRESHWATER) {
      rangeAxis = 3;
    }

    ConductivityCalibrationData xlsData = this.calibrationInfo.getData();
    // With no temperature plot below it, this plot gets the extra height, 200 instead of 140.
    if(this.calibrationInfo.getTempCorData() == null) {
      plotHeight = 200;
    }
    XYSeries series = new XYSeries("Residuals");
    for(int numPt = 0; numPt < xlsData.getCalibrationError().length; numPt++) {
      series.add(xlsData.getReferenceConductivity()[numPt], xlsData.getCalibrationError()[numPt]);
    }

    XYSeriesCollection collection = new XYSeriesCollection(series);
    return PdfPlot.getPlot(collection, "Calibration error vs. Conductivity", this.plotXAxisLabel, this.plotYAxisLabel, plotWidth, plotHeight, rangeAxis);
  }

  /**
   * One centred cell in a single-column table at 80% width holds the equation image resource; an
   * IOException from loading it propagates.
   */
  private PdfTable createEquationTable(int spacingAfter) throws IOException {
    float[] colsWidth = {1f};
    PdfImage pEquation = PdfImage.getImage("icons/factory/certificate/corr_cond.pdf", 50f, 10);
    PdfTableCell cell = new PdfTableCell(pEquation);
    cell.setHorizontalAlignment(1);
    cell.setVerticalAlignment(1);

    PdfTable table = new PdfTable(colsWidth);
    table.setWidthPercentage(80);
    table.setHorizontalAlignment(1);
    table.addCell(cell);
    table.setSpacingAfter(spacingAfter);

    return table;
  }

  /**
   * Outer table with columns in a 10:3 ratio: the core data table sits in the left cell and the
   * coefficients table in the right.
   */
  private PdfTable createResultsTable(int spacingAfterward) {
    float[] colsWidth = {10f, 3f};
    PdfTable table = new PdfTable(colsWidth);
    table.setWidthPercentage(80);
    table.setHorizontalAlignment(1);

    PdfTableCell leftColumn = new PdfTableCell();
    leftColumn.addElement(createCoreDataTable());
    table.addCell(leftColumn);

    PdfTableCell rightColumn = new PdfTableCell();
    rightColumn.addElement(createCoefficientsTable());
    table.addCell(rightColumn);
    table.setSpacingAfter(spacingAfterward);

    return table;
  }

  /**
   * Requires getTempCorData to be non-null, which getCalibrationInfo checks; the loop bound comes
   * from the measured-conductivity array, while residuals and bath temperatures are read at the
   * same indices.
   */
  private PdfPlot createTemperatureResidualPlot() {
    int plotWidth = 500;
    int plotHeight = 140;
    double rangeAxis = 0.005;
    if(this.calibrationInfo.getConductivityType() == ConductivityCalibrationCertificateInformation.ConductivityType.FRESHWATER) {
      rangeAxis = 5;
    }

    ArrayList<Double> tList = new ArrayList<Double>();
    ConductivityCalibrationTemperatureCorrectionData tempCorData = calibrationInfo.getTempCorData();
    for(int idx = 0; idx < tempCorData.getMeasuredConductivityInTempBath().length; idx++) {
      tList.add(tempCorData.getResidualsInTempBath()[idx]);
    }

    // Residuals are plotted relative to their mean
    double tempOffset = StandardDeviation.calculateAVGandSTD(tList)[0];
    XYSeries series = new XYSeries("Residuals");
    for(int i = 0; i < tempCorData.getMeasuredConductivityInTempBath().length; i++) {
      // For example, residuals 0.002 and 0.004 have mean 0.003 and are plotted as -0.001 and
      // +0.001.
      series.add(tempCorData.getBathTemperature()[i], tempCorData.getResidualsInTempBath()[i] - tempOffset);
    }

    XYSeriesCollection collection = new XYSeriesCollection(series);
    return PdfPlot.getPlot(collection, "Calibration error vs. Temperature", "Temperature (\u00b0C)", this.plotYAxisLabel, plotWidth, plotHeight, rangeAxis);
  }

  @Override
  protected String getCalibrationID() {
    // This certificate supplies no calibration ID.
    return null;
  }

  @Override
  protected PdfParagraph getCalibrationInfo() throws IOException {
    // Each table is added with 10 units of spacing after it, in the order the certificate shows
    // them.
    PdfParagraph calibrationParagraph = new PdfParagraph(HELVETICA_10_BOLD);
    PdfTable table;

    // Results Table
    table = createResultsTable(10);
    calibrationParagraph.add(table);

    // Equation image table
    table = createEquationTable(10);
    calibrationParagraph.add(table);

    // Bath data table
    table = createBathDataTable(10);
    calibrationParagraph.add(table);

    // Core residuals
    calibrationParagraph.add(createCoreResidualPlot());

    // Temp residuals
    if(calibrationInfo.getTempCorData() != null) {
      calibrationParagraph.add(createTemperatureResidualPlot());
    }

    return calibrationParagraph;
  }


  @Override
  protected String getFileName() {
    return this.calibrationInfo.getFileName();
  }

  @Override
  protected PdfParagraph getInstrumentInfo() {
    // The instrument text is put in a bold paragraph with 10 units of spacing after it.
    String loggerInfo = getInstrumentInfoString();
    PdfParagraph loggerInfoParagraph = new PdfParagraph(loggerInfo, HELVETICA_10_BOLD);
    loggerInfoParagraph.setAlignment(1);
    loggerInfoParagraph.setSpacingAfter(10);
    return loggerInfoParagraph;
  }

  @Override
  protected String getInstrumentInfoString() {
    // Produces "<name>    s/n: <serial>" on the first line and "References: <instruments>" on the
    // second.
    StringBuilder builder = new StringBuilder();
    builder.append(this.calibrationInfo.getMarketingName());
    builder.append("    ");
    builder.append("s/n: ");
    builder.append(this.calibrationInfo.getSerialNumber());
    builder.append("\n");
    builder.append(REFERENCE_LABEL);
    builder.append(this.calibrationInfo.getReferenceInstruments());
    return builder.toString();
  }

  @Override
  protected long getMeasurementDate() {
    return this.calibrationInfo.getMeasurementDate();
  }

  @Override
  protected long getIssueDate() {
    return this.calibrationInfo.getIssueDate();
  }

  @Override
  protected String getMetadataTitle() {
    // The metadata title and the subject build the same text from the serial number.
    return this.calibrationInfo.getSerialNumber() + " conductiity calibration";
  }

  @Override
  public String getOperator() {
    return this.calibrationInfo.getOperator();
  }

  @Override
  protected String getSubject() {
    return this.calibrationInfo.getSerialNumber() + " conductiity calibration";
  }

  @Override

  public String getTitle() {
    return TITLE_TEXT;
  }

  /**
   * Only FRESHWATER maps to uS/cm; every other type, including any new one, gets mS/cm.
   */
  private String getUnits() {
    return this.calibrationInfo.getConductivityType() == ConductivityCalibrationCertificateInformation.ConductivityType.FRESHWATER ? FRESHWATER_UNITS : MARINE_UNITS;
  }

  /**
   * Changes core headings 1, 3 and 4, bath heading 4 and both axis labels; the headings end in a
   * newline, so the unit goes on its own line, e.g. "Reference\nConductivity\n(uS/cm)" for
   * freshwater. Calling this twice would add the suffix twice.
   */
  private void setupHeadingsWithCorrectUnits() {
    this.coreDataHeadings[1] += "(" + getUnits() + ")";
    this.coreDataHeadings[4] += "(" + getUnits() + ")";
    this.coreDataHeadings[3] += "(" + getUnits() + ")";
    this.bathDataHeadings[4] += "(" + getUnits() + ")";
    this.plotXAxisLabel += "(" + getUnits() + ")";
    this.plotYAxisLabel += "(" + getUnits() + ")";
  }
}
