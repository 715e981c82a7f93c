/*
 * Reads a calibration spreadsheet laid out as headed sections, fills a certificate information
 * object from it, and then builds a PDF certificate and a Salesforce calibration record. parse
 * walks the rows. parseSection buffers the rows under one heading in the shared rows list and
 * notes which section they belong to. parse then sends that buffer to the matching reader, and
 * every reader takes values only from formula cells. getCalibration and getPDFBytes read the
 * filled-in info, so they belong after parse, and each keeps its first result for later calls.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.calibration.PARLicorCalibrationData;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.pdf.certificates.PARLicorCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PARLicorPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class PARLicorExcelParser implements IExcelParser {


  private static final Logger LOG = Logger.getLogger(PARLicorExcelParser.class);

  /**
   * Collects every value the section readers extract; the certificate, file name and calibration
   * record are all built from it.
   */
  private final PARLicorCalibrationCertificateInformation info = new PARLicorCalibrationCertificateInformation();
  private byte[] pdfBytes;
  private SFCalibration sfCalibration;

  /**
   * currentSection is the section whose rows sit in the rows buffer; nextSection is the heading
   * that ended that buffer and becomes current on the next parseSection call.
   */
  private Section currentSection = null;
  private Section nextSection = null;
  /**
   * Rows of the current section without the heading row itself, refilled by each parseSection call
   * and read by the parse methods.
   */
  private final ArrayList<Row> rows = new ArrayList<>();

  @Override
  public SFCalibration getCalibration(boolean requiresApproval) throws IOException {
    if (sfCalibration != null) {
      return sfCalibration;
    }

    sfCalibration = new SFCalibration();
    sfCalibration.setCoreCoefficients(info.getCoefficients());
    sfCalibration.setCertificateBody(getPDFBytes(requiresApproval));
    String fileName = getSerial() + "_PAR_" + getChannelIndex() + "_" + TimeUtils
        .formatInstantForFilename(info.getMeasurementDate()) + ".pdf";
    sfCalibration.setCertificateName(fileName);
    try {
      SFTechnician operator = SalesforceManager.getTechnician(info.getOperator());
      sfCalibration.setOperator(operator.getId());
      if (!requiresApproval) {
        SFTechnician approver = SalesforceManager.getTechnician(info.getApprover());
        sfCalibration.setApprover(approver.getId());
      }
    } catch (SalesforceException e) {
      LOG.error(e.getMessage());
    }

    sfCalibration.setCalibrationDate(info.getMeasurementDate());
    sfCalibration.setIssueDate(info.getIssueDate());
    sfCalibration.setDateStoredInLogger(info.getMeasurementDate());
    sfCalibration.setDescription("Created with Ruskin xls to pdf converter");
    return sfCalibration;
  }

  @Override
  public int getChannelIndex() {
    return info.getChannelIndex();
  }


  /**
   * Gives one entry per buffered row. A row's entry is the numeric result of its last formula
   * cell, NaN if that formula yields no number, or 0 if the row has no formula cell. For example,
   * three coefficient rows give an array of length 3.
   */
  private double[] getCoefficients() {
    int numOfCoeffs = rows.size();
    double[] coeffs = new double[numOfCoeffs];
    int i = 0;
    for (Row row : rows) {
      double value = 0;
      for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext(); ) {
        Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
          case FORMULA:
            try {
              value = cell.getNumericCellValue();
            } catch (IllegalStateException e) {
              value = Double.NaN;
            }
            coeffs[i] = value;
            break;
        }
      }

      i++;
    }

    return coeffs;
  }

  @Override
  public byte[] getPDFBytes(boolean requiresApproval) throws IOException {
    if (pdfBytes == null) {
      PARLicorPDFCertificate pdf = PARLicorPDFCertificate.getCertificate(info);
      pdf.renderContent();
      pdfBytes = pdf.getBytes();

      if (!requiresApproval) {
        pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes, info.getApprover());
      }
    }
    return pdfBytes == null ? new byte[0] : pdfBytes.clone();
  }

  @Override
  public String getSerial() {
    return info.getSerialNumber();
  }

  @Override
  public void parse(Iterator<Row> rowIterator) {
    while (rowIterator.hasNext()) {
      parseSection(rowIterator);
      switch (currentSection) {
        case DATA:
          parseData();
          break;
        case INSTRUMENT:
          parseInstrumentData();
          break;
        case SENSOR:
          parseSensorData();
          break;
        case CALDATE:
          parseCalDate();
          break;
        case ISSUEDATE:
          parseIssueDate();
          break;
        case CORECOEFFS:
          info.setCoefficients(getCoefficients());
          break;
        case CHANNEL:
          parseChannelData();
          break;
        case OPERATOR:
          parseOperator();
          break;
        case APPROVER:
          parseApprover();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Normalises the name in the first cell to lower case with dots and spaces removed, for example
   * "A. B Cde" becomes "abcde"; that form is the key passed to SalesforceManager.getTechnician.
   */
  private void parseApprover() {
    Iterator<Cell> cellIterator = rows.get(0).cellIterator();
    Cell cell = cellIterator.next();
    switch (cell.getCellTypeEnum()) {
      case FORMULA:
        info.setApprover(cell.getStringCellValue().toLowerCase(Locale.ROOT)
            .replace(".", "")
            .replaceAll(" ", ""));
        break;
    }
  }

  private void parseCalDate() {
    // Only the first cell of the first buffered row is read; its date is stored as epoch
    // milliseconds.
    Iterator<Cell> cellIterator = rows.get(0).cellIterator();
    Cell cell = cellIterator.next();
    switch (cell.getCellTypeEnum()) {
      case FORMULA:
        info.setMeasurementDate(cell.getDateCellValue().getTime());
        break;
    }
  }

  private void parseChannelData() {
    for (Iterator<Cell> cellIterator = rows.get(0).cellIterator(); cellIterator.hasNext(); ) {
      // Formula results are tried as text first and fall back to a number, so column 0 must
      // evaluate to a number (the channel index, truncated to int) and column 1 to text.
      Object value = 0;
      Cell cell = cellIterator.next();
      switch (cell.getCellTypeEnum()) {
        case FORMULA:
          try {
            value = cell.getStringCellValue();
          } catch (IllegalStateException e) {
            value = cell.getNumericCellValue();
          }

          switch (cell.getColumnIndex()) {
            case 0:
              info.setChannelIndex(((Double) value).intValue());
              break;
            case 1:
              info.setChannelRanging((String) value);
              break;
          }

          break;
      }
    }
  }

  /**
   * Each buffered row is one calibration point, filling index i of three parallel arrays. Column 0
   * is the reference type, column 1 the reference value and column 2 the voltage ratio.
   */
  private void parseData() {

    PARLicorCalibrationData data = new PARLicorCalibrationData();

    int numOfCoeffs = rows.size();
    double[] referenceValues = new double[numOfCoeffs];
    double[] voltageRatio = new double[numOfCoeffs];
    String[] referenceType = new String[numOfCoeffs];
    int i = 0;
    for (Row row : rows) {
      Object value = 0;
      for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext(); ) {
        Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
          case FORMULA:
            try {
              // Numbers are tried first here, the reverse of the other readers, because all three
              // used columns are numeric.
              value = cell.getNumericCellValue();
            } catch (IllegalStateException e) {
              value = cell.getStringCellValue();
            }

            switch (cell.getColumnIndex()) {
              case 0:
                // The numeric type code is stored as an integer string, for example 2.0 becomes
                // "2".
                referenceType[i] = Integer.toString(((Double) value).intValue());
                break;
              case 1:
                referenceValues[i] = (Double) value;
                break;
              case 2:
                voltageRatio[i] = (Double) value;
                break;
            }
            break;
        }
      }

      i++;
    }

    data.setReferenceType(referenceType);
    data.setReferenceValue(referenceValues);
    data.setVoltageRatio(voltageRatio);

    info.setData(data);
  }

  private void parseInstrumentData() {

    for (Iterator<Cell> cellIterator = rows.get(0).cellIterator(); cellIterator.hasNext(); ) {
      Object value = 0;
      Cell cell = cellIterator.next();
      switch (cell.getCellTypeEnum()) {
        case FORMULA:
          try {
            value = cell.getStringCellValue();
          } catch (IllegalStateException e) {
            value = cell.getNumericCellValue();
          }

          switch (cell.getColumnIndex()) {
            case 0:
              // Keeps the first space-separated word and inserts a space after each model search
              // string found in it, for example a search string "abc" turns "abc2" into "abc 2".
              String name = ((String) value).split(" ")[0];
              for(Model model: Model.values()){
                if(name.contains(model.getSearchString())){
                  name = name.replace(model.getSearchString(), model.getSearchString() + " ");
                }
              }

              info.setMarketingName(name);
              break;
            case 1:
              // The numeric serial is truncated and stored as text, for example 12345.0 becomes
              // "12345".
              info.setSerialNumber(Integer.toString(((Double) value).intValue()));
              break;
          }

          break;
      }
    }
  }

  private void parseIssueDate() {
    Iterator<Cell> cellIterator = rows.get(0).cellIterator();
    Cell cell = cellIterator.next();
    switch (cell.getCellTypeEnum()) {
      case FORMULA:
        info.setIssueDate(cell.getDateCellValue().getTime());
        break;
    }
  }

  private void parseOperator() {
    Iterator<Cell> cellIterator = rows.get(0).cellIterator();
    Cell cell = cellIterator.next();
    switch (cell.getCellTypeEnum()) {
      case FORMULA:
        info.setOperator(cell.getStringCellValue().toLowerCase(Locale.ROOT)
            .replace(".", "")
            .replaceAll(" ", ""));
        break;
    }
  }

  /**
   * Any rows before the first heading are dropped when that heading is met. On reaching the next
   * heading it stops and leaves that heading pending in nextSection. For the last section the
   * iterator simply runs out, so its rows stay buffered for parse.
   */
  private void parseSection(Iterator<Row> rowIterator) {

    if (nextSection != null) {
      currentSection = nextSection;
    }

    rows.clear();
    while (rowIterator.hasNext()) {
      Row row = rowIterator.next();
      // Only the first cell of each row decides whether it starts a new section
      for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext(); ) {
        Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
          case STRING:
            Section section = Section.getSection(cell.getStringCellValue());
            // A text cell that is not a known heading is treated as data, just like a non-text
            // first cell.
            if (section.equals(Section.UNKNOWN)) {
              rows.add(row);
            } else if (currentSection == null) {
              currentSection = section;
              rows.clear();
            } else {
              nextSection = section;
              return;
            }

            break;
          default:
            rows.add(row);
            break;
        }
        break;
      }
    }
  }

  private void parseSensorData() {
    for (Iterator<Cell> cellIterator = rows.get(0).cellIterator(); cellIterator.hasNext(); ) {
      Object value = 0;
      Cell cell = cellIterator.next();
      switch (cell.getCellTypeEnum()) {
        case FORMULA:
          try {
            value = cell.getStringCellValue();
          } catch (IllegalStateException e) {
            value = cell.getNumericCellValue();
          }

          switch (cell.getColumnIndex()) {
            case 0:
              info.setSensor((String) value);
              break;
            case 1:
              // A numeric sensor serial is truncated to an integer string so it does not read like
              // "678.0"; a text serial is kept as it is.
              if (value instanceof Number) {
                value = Integer.toString(((Double) value).intValue());
              }
              info.setSensorSerial(value.toString());
              break;
          }

          break;
      }
    }
  }

  private enum Section {
    DATA("data"),
    INSTRUMENT("instrument"),
    SENSOR("sensor"),
    CALDATE("caldate"),
    ISSUEDATE("issuedate"),
    CORECOEFFS("corecoeffs"),
    CHANNEL("channel"),
    OPERATOR("operator"),
    APPROVER("approver"),
    UNKNOWN("");

    private final String heading;

    /**
     * Matches the whole cell text to a heading without regard to case, so "CalDate" and "caldate"
     * both give CALDATE; any other text gives UNKNOWN.
     */
    public static Section getSection(String heading) {
      for (Section section : Section.values()) {
        if (section.getHeading().toLowerCase(Locale.ROOT)
            .equals(heading.toLowerCase(Locale.ROOT))) {
          return section;
        }
      }

      return UNKNOWN;
    }

    Section(String heading) {
      this.heading = heading;
    }

    public String getHeading() {
      return heading;
    }
  }
}
