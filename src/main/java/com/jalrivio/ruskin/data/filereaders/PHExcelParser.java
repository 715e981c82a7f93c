/*
 * Turns a pH calibration worksheet into certificate information, a PDF certificate and a
 * Salesforce calibration record. parse walks the rows in order. parseSection gathers the rows
 * under one heading row into rows and sets currentSection, then a handler for that section reads
 * formula cells from those rows into info. getPDFBytes renders a certificate from info, and
 * getCalibration copies info and those bytes into an SFCalibration, looking up the technicians
 * through SalesforceManager. Both results are built once and cached, so call them only after parse
 * has filled info.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.calibration.PHCalibrationData;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.pdf.certificates.PHCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PHPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class PHExcelParser implements IExcelParser {
    private static final Logger LOG = Logger.getLogger(PHExcelParser.class);

    /**
     * Collects every value read by the section handlers; the PDF and the calibration record are
     * both built from it.
     */
    private final PHCalibrationCertificateInformation info;
    private SFCalibration sfCalibration;
    private byte[] pdfBytes;


    /**
     * Shared state between parseSection and parse: currentSection is the heading being handled,
     * and nextSection is the heading that ended the last collection and starts the next one.
     */
    private Section currentSection = null;
    private Section nextSection = null;
    /**
     * Data rows of the current section, cleared and refilled on each parseSection call; every
     * handler reads only these rows.
     */
    private final ArrayList<Row> rows = new ArrayList<>();

    public PHExcelParser() {
        info = new PHCalibrationCertificateInformation();
    }

    /**
     * Builds the record on the first call only; later calls return the cached object, so a
     * different requiresApproval value then has no effect. The certificate name joins serial,
     * channel and measurement date, for example serial "12345" and channel 2 give
     * "12345_pH_2_<formatted date>.pdf".
     */
    @Override
    public SFCalibration getCalibration(boolean requiresApproval) throws IOException {
        if (sfCalibration != null) {
            return sfCalibration;
        }
        sfCalibration = new SFCalibration();
        sfCalibration.setCoreCoefficients(info.getCoefficients());
        sfCalibration.setCorrectionCoefficients(info.getCorrectionCoefficients());
        sfCalibration.setCertificateBody(getPDFBytes(requiresApproval));

        String fileName = getSerial() + "_pH_" + getChannelIndex()
                + "_"
                + TimeUtils.formatInstantForFilename(info.getMeasurementDate())
                + ".pdf";
        sfCalibration.setCertificateName(fileName);

        // A Salesforce failure is only logged, so the record is still returned without technician
        // ids; if the operator lookup fails, the approver lookup is never tried because both share
        // this try block.
        try {
            SFTechnician operator = SalesforceManager.getTechnician(info.getOperator());
            sfCalibration.setOperator(operator.getId());

            // Without approval the approver is resolved now, which matches getPDFBytes stamping
            // the approver signature in the same case.
            if (!requiresApproval) {
                SFTechnician approver = SalesforceManager.getTechnician(info.getApprover());
                sfCalibration.setApprover(approver.getId());
            }
        } catch (SalesforceException e) {
            LOG.error(e.getMessage());
        }

        sfCalibration.setCalibrationDate(info.getMeasurementDate());
        sfCalibration.setIssueDate(info.getIssueDate());
        sfCalibration.setDateStoredInLogger(
                info.getMeasurementDate());
        sfCalibration.setDescription("Created with Ruskin xls to pdf converter");

        return sfCalibration;
    }


    @Override
    public int getChannelIndex() {
        return info.getChannelIndex();
    }


    /**
     * Returns one coefficient per collected row, in row order. Only formula cells count: a numeric
     * result is stored, a non-numeric result becomes NaN, a row with no formula cell stays 0, and
     * if a row holds several formula cells the last one wins.
     */
    private double[] getCoefficients() {
        int numOfCoeffs = rows.size();

        double[] coeffs = new double[numOfCoeffs];
        int i = 0;
        for (Row row : rows) {
            double value = 0;
            for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext();) {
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
                    case STRING:
                    case BLANK:
                    case NUMERIC:
                    case BOOLEAN:
                    case ERROR:
                    default:
                        break;
                }
            }
            // The index advances for every row, including rows with no formula cell, so coeffs
            // keeps the same length and order as rows.
            i++;
        }
        return coeffs;
    }

    /**
     * Same per-row reading as getCoefficients, used for the correction coefficients section.
     */
    private double[] getCorrectionCoefficients() {
        int numOfCoeffs = rows.size();

        double[] coeffs = new double[numOfCoeffs];
        int i = 0;
        for (Row row : rows) {
            double value = 0;
            for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext();) {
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
                    case STRING:
                    case BLANK:
                    case NUMERIC:
                    case BOOLEAN:
                    case ERROR:
                    default:
                        break;
                }
            }
            i++;
        }
        return coeffs;
    }

    /**
     * Renders once and caches; the requiresApproval flag only matters on the first call. A copy is
     * returned so callers cannot change the cached bytes.
     */
    @Override
    public byte[] getPDFBytes(boolean requiresApproval) throws IOException {
        if (pdfBytes == null) {

            PHPDFCertificate pdf = PHPDFCertificate.getCertificate(info);
            pdf.renderContent();
            pdfBytes = pdf.getBytes();
            if (!requiresApproval) {
                pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes,
                                                                                info.getApprover());
            }
        }
        return pdfBytes == null ? new byte[0] : pdfBytes.clone();
    }

    @Override
    public String getSerial() {
        return info.getSerialNumber();
    }

    /**
     * Each loop pass consumes one section's rows from the iterator and hands them to the matching
     * handler. Headings not listed here, such as UNKNOWN, are skipped.
     */
    @Override
    public void parse(Iterator<Row> rowIterator) {
        while (rowIterator.hasNext()) {
            parseSection(rowIterator);

            switch (currentSection) {
                case CALDATE:
                    parseCalDate();
                    break;
                case CHANNEL:
                    parseChannelData();
                    break;
                case CORECOEFFS:
                    info.setCoefficients(getCoefficients());
                    break;
                case CORRECTIONCOEFFS:
                    info.setCorrectionCoefficients(getCorrectionCoefficients());
                    break;
                case DATA:
                    parseData();
                    break;
                case INSTRUMENT:
                    parseInstrumentData();
                    break;
                case ISSUEDATE:
                    parseIssueDate();
                    break;
                case SENSOR:
                    parseSensorData();
                    break;
                case TEMPERATURE:
                    parseTemperatureData();
                    break;
                case OPERATOR:
                    parseOperator();
                    break;
                case APPROVER:
                    parseApprover();
                    break;
            }
        }

    }


    /**
     * Reads the first cell of the first row; only a formula result is used, lowercased with dots
     * and spaces removed, for example "Ab. Cd" becomes "abcd", which is the form passed to the
     * technician lookup and the signature stamp.
     */
    private void parseApprover() {
        Row row = rows.get(0);
        Iterator<Cell> cellIterator = row.cellIterator();

        Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setApprover(cell.getStringCellValue().toLowerCase(Locale.ROOT)
                        .replace(".", "").replaceAll(" ", ""));
                break;
            case STRING:
            case BLANK:
            case NUMERIC:
            case BOOLEAN:
            case ERROR:
            default:
                break;
        }
    }

    /**
     * Takes the formula cell as a date and stores it as epoch milliseconds; the handler expects
     * the section to hold at least one row with a cell.
     */
    private void parseCalDate() {
        Row row = rows.get(0);
        Iterator<Cell> cellIterator = row.cellIterator();

        Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setMeasurementDate(cell.getDateCellValue().getTime());
                break;
            case STRING:
            case BLANK:
            case NUMERIC:
            case BOOLEAN:
            case ERROR:
            default:
                break;
        }
    }

    /**
     * Column 0 holds the channel index and column 1 the ranging text. The string read is tried
     * first and falls back to the number when the cell result is numeric, so column 0 must
     * evaluate to a number for the Double cast to succeed.
     */
    private void parseChannelData() {
        Row row = rows.get(0);
        for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext();) {
            Cell cell = cellIterator.next();
            Object value = 0;
            switch (cell.getCellTypeEnum()) {
                case FORMULA:
                    try {
                        value = cell.getStringCellValue();
                    } catch (IllegalStateException e) {
                        value = cell.getNumericCellValue();
                    }
                    switch (cell.getColumnIndex()) {
                        case 0: {
                            Double index = (Double) value;
                            info.setChannelIndex(index.intValue());
                            break;
                        }
                        case 1:
                            info.setChannelRanging((String) value);
                            break;
                    }
                    break;
                case STRING:
                case BLANK:
                case NUMERIC:
                case BOOLEAN:
                case ERROR:
                default:
                    break;
            }
        }
    }

    /**
     * Builds four parallel arrays with one entry per row: reference pH, voltage ratio, measured pH
     * and calibration error from columns 0 to 3. Cells that are not formulas or are missing leave
     * 0 at that index.
     */
    private void parseData() {
        PHCalibrationData data = new PHCalibrationData();
        int numOfCoeffs = rows.size();

        double[] referencePH = new double[numOfCoeffs];
        double[] voltageRatio = new double[numOfCoeffs];
        double[] measuredPH = new double[numOfCoeffs];
        double[] calibrationError = new double[numOfCoeffs];

        int i = 0;
        for (Row row : rows) {
            Object value = 0;
            for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext();) {
                Cell cell = cellIterator.next();
                switch (cell.getCellTypeEnum()) {
                    case FORMULA:
                        try {
                            value = cell.getNumericCellValue();
                        } catch (IllegalStateException e) {
                            value = cell.getStringCellValue();
                        }
                        switch (cell.getColumnIndex()) {
                            case 0:                // REFERENCE PH
                                referencePH[i] = (Double) value;
                                break;
                            case 1:                 // VOLTAGE RATIO
                                voltageRatio[i] = (Double) value;
                                break;
                            case 2:
                                measuredPH[i] = (Double) value;
                                break;
                            case 3:
                                calibrationError[i] = (Double) value;
                                break;
                        }
                        break;
                    case STRING:
                    case BLANK:
                    case NUMERIC:
                    case BOOLEAN:
                    case ERROR:
                    default:
                        break;
                }
            }
            i++;
        }
        data.setReferencePH(referencePH);
        data.setMeasuredPH(measuredPH);
        data.setVoltageRatio(voltageRatio);
        data.setCalibrationError(calibrationError);

        info.setData(data);
    }

    /**
     * Column 0 gives the marketing name, column 1 the serial number as a number.
     */
    private void parseInstrumentData() {
        Row row = rows.get(0);
        for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext();) {
            Cell cell = cellIterator.next();
            Object value = 0;
            switch (cell.getCellTypeEnum()) {
                case FORMULA:
                    try {
                        value = cell.getStringCellValue();
                    } catch (IllegalStateException e) {
                        value = cell.getNumericCellValue();
                    }
                    switch (cell.getColumnIndex()) {
                        case 0: {
                            // Keeps only the first word, then inserts a space after each model
                            // search string found in it and drops "#", for example "XY3#" with
                            // search string "XY" becomes "XY 3".
                            String name = ((String) value).split(" ")[0];
                            for (Model model : Model.values()) {
                                if (name.contains(model.getSearchString())) {
                                    name = name.replace(model.getSearchString(),
                                                        model.getSearchString() + " ");
                                }
                            }
                            info.setMarketingName(name.replace("#", ""));
                            break;
                        }
                        case 1: {
                            // The numeric serial is truncated to an integer string, so 12345.0
                            // becomes "12345".
                            Double serial = (Double) value;

                            info.setSerialNumber(Integer.toString(serial.intValue()));
                            break;
                        }
                    }
                    break;
                case STRING:
                case BLANK:
                case NUMERIC:
                case BOOLEAN:
                case ERROR:
                default:
                    break;
            }
        }
    }

    private void parseIssueDate() {
        Row row = rows.get(0);
        Iterator<Cell> cellIterator = row.cellIterator();

        Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setIssueDate(cell.getDateCellValue().getTime());
                break;
            case STRING:
            case BLANK:
            case NUMERIC:
            case BOOLEAN:
            case ERROR:
            default:
                break;
        }
    }

    private void parseOperator() {
        Row row = rows.get(0);
        Iterator<Cell> cellIterator = row.cellIterator();

        Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setOperator(cell.getStringCellValue().toLowerCase(Locale.ROOT)
                                         .replace(".", "").replaceAll(" ", ""));
                break;
            case STRING:
            case BLANK:
            case NUMERIC:
            case BOOLEAN:
            case ERROR:
            default:
                break;
        }
    }

    /**
     * Collects the rows up to the next heading row. A row whose first cell is text matching a
     * Section heading is a heading; any other non-empty row is data, and rows with no cells are
     * skipped. Example: for rows "caldate", a formula row, "data", the first call sets CALDATE,
     * collects one row and stops at "data"; the next call starts with DATA.
     */
    private void parseSection(Iterator<Row> rowIterator) {
        // Promotes the heading that stopped the previous call, because that heading row has
        // already been consumed from the iterator.
        if (nextSection != null) {
            currentSection = nextSection;
        }
        rows.clear();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            Iterator<Cell> cellIterator = row.cellIterator();
            if (cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                switch (cell.getCellTypeEnum()) {
                    case STRING:
                        Section section = Section.getSection(cell.getStringCellValue());
                        if (section.equals(Section.UNKNOWN)) {
                            rows.add(row);
                        } else {
                            // The first heading seen sets currentSection and drops any rows
                            // collected before it. Any later heading
                            // is stored as nextSection and ends the collection, so the row with
                            // that heading is consumed here and never lands in rows.
                            if (currentSection == null) {
                                currentSection = section;
                                rows.clear();
                            } else {
                                nextSection = section;
                                return;
                            }
                        }
                        break;
                    case FORMULA:
                    case BLANK:
                    case NUMERIC:
                    case BOOLEAN:
                    case ERROR:
                    default:
                        rows.add(row);
                        break;
                }

            }
        }
    }

    /**
     * Column 0 text loses its first word and keeps the rest, for example "pH sensor A" gives
     * "sensor A". Column 1 becomes the sensor serial.
     */
    private void parseSensorData() {
        Row row = rows.get(0);
        for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext();) {
            Cell cell = cellIterator.next();
            Object value = 0;
            switch (cell.getCellTypeEnum()) {
                case FORMULA:
                    try {
                        value = cell.getStringCellValue();
                    } catch (IllegalStateException e) {
                        value = cell.getNumericCellValue();
                    }
                    switch (cell.getColumnIndex()) {
                        case 0: {
                            String[] values = ((String) value).split(" ");
                            String sensor = String.join(" ", Arrays.copyOfRange(values, 1,
                                                                                values.length));
                            info.setSensor(sensor);
                            break;
                        }
                        case 1:
                            // A numeric serial is truncated to an integer string; a text serial is
                            // kept as it is.
                            if (value instanceof Number) {
                                value = Integer.toString(((Double) value).intValue());
                            }

                            info.setSensorSerial(value.toString());
                            break;
                    }
                    break;
                case STRING:
                case BLANK:
                case NUMERIC:
                case BOOLEAN:
                case ERROR:
                default:
                    break;
            }
        }
    }

    /**
     * Stores the numeric formula result of the first cell as the temperature.
     */
    private void parseTemperatureData() {
        Row row = rows.get(0);
        Iterator<Cell> cellIterator = row.cellIterator();

        Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setTemperature(cell.getNumericCellValue());
                break;
            case STRING:
            case BLANK:
            case NUMERIC:
            case BOOLEAN:
            case ERROR:
            default:
                break;
        }
    }

    /**
     * Maps heading text to the handler chosen in parse; any text that matches no other heading
     * yields UNKNOWN, which parseSection treats as a data row.
     */
    private enum Section {
        DATA("data"),
        TEMPERATURE("temperature"),
        INSTRUMENT("instrument"),
        SENSOR("sensor"),
        CALDATE("caldate"),
        ISSUEDATE("issuedate"),
        CORECOEFFS("corecoeffs"),
        CORRECTIONCOEFFS("correctioncoeffs"),
        CHANNEL("channel"),
        OPERATOR("operator"),
        APPROVER("approver"),
        UNKNOWN("");

        private final String heading;


        /**
         * Case-insensitive match against each heading, so "CalDate" and "caldate" both give
         * CALDATE.
         */
        public static Section getSection(String heading) {
            for (Section section : values()) {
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
