/*
 * Converts a spreadsheet of ORP calibration results into a PDF certificate and a Salesforce
 * calibration record. parse walks the rows, uses parseSection to group them under recognised
 * heading rows, and hands each group to a section-specific reader that fills the shared
 * certificate information object. getPDFBytes renders the certificate from that information, and
 * getCalibration wraps the PDF with dates, coefficients and technician ids. parse must run before
 * either getter, and both getters cache their first result.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.pdf.certificates.ORPPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TurbidityCalibrationCertificateInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ORPExcelParser implements IExcelParser {
    private static final Logger LOG = Logger.getLogger(ORPExcelParser.class);
    /**
     * Accumulates everything read from the sheet; the PDF renderer and the calibration record both
     * read from it.
     */
    private final TurbidityCalibrationCertificateInformation info;
    /**
     * Section whose rows are in the rows buffer; stays null until the first heading row is seen.
     */
    private Section currentSection;
    /**
     * Heading already consumed from the iterator while collecting the previous section, held until
     * the next parseSection call makes it current.
     */
    private Section nextSection;
    /**
     * Shared buffer with the data rows of the section being handled; parseSection clears and
     * refills it for each section.
     */
    private final ArrayList<Row> rows;
    /**
     * Cached rendered PDF, built on the first getPDFBytes call.
     */
    private byte[] pdfBytes;
    /**
     * Cached calibration record; once built, later calls return it even if requiresApproval
     * differs.
     */
    private SFCalibration sfCalibration;

    private enum Section {
        DATA("data"),
        TEMPERATURE("temperature"),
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
         * Matches case-insensitively, so a cell reading "CalDate" selects CALDATE; any text that
         * is not a heading maps to UNKNOWN, which parseSection treats as an ordinary data row.
         */
        public static Section getSection(final String heading) {
            for (final Section section: values())
                if (section.getHeading().toLowerCase(Locale.ROOT).equals(heading.toLowerCase(Locale.ROOT)))
                    return section;

            return UNKNOWN;
        }

        Section(final String heading) {
            this.heading = heading;
        }

        public String getHeading() {
            return heading;
        }
    }

    public ORPExcelParser() {
        info = new TurbidityCalibrationCertificateInformation();
        currentSection = null;
        nextSection = null;
        rows = new ArrayList<>();
    }

    @Override
    public SFCalibration getCalibration(final boolean requiresApproval) throws IOException {
        // The record is built once, so the requiresApproval flag of the first call decides whether
        // an approver is set.
        if (sfCalibration != null)
            return sfCalibration;

        sfCalibration = new SFCalibration();
        sfCalibration.setCoreCoefficients(info.getCoefficients());
        sfCalibration.setCertificateBody(getPDFBytes(requiresApproval));

        // Name has the form serial_ORP_channel_timestamp.pdf, for example 12345_ORP_2_<formatted
        // measurement date>.pdf.
        final String fileName = getSerial() + "_ORP_" + getChannelIndex() + "_" + TimeUtils.formatInstantForFilename(info.getMeasurementDate()) + ".pdf";
        sfCalibration.setCertificateName(fileName);

        try {
            // Operator and approver were stored lower-cased with dots and spaces removed, and that
            // form is the lookup key here.
            SFTechnician operator = SalesforceManager.getTechnician(info.getOperator());
            sfCalibration.setOperator(operator.getId());
            // If approval is required, we do NOT put the user in.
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
     * Yields one coefficient per collected row; within a row each formula cell overwrites the
     * entry, so the last formula cell wins. A row with no formula cell leaves 0, and a formula
     * with a non-numeric result gives NaN.
     */
    private double[] getCoefficients() {
        int numOfCoeffs = rows.size();
        double[] coeffs = new double[numOfCoeffs];
        int i = 0;
        for (final Row r : rows) {
            double value = 0;
            final Iterator<Cell> cellIterator = r.cellIterator();
            while (cellIterator.hasNext()) {
                final Cell cell = cellIterator.next();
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
    public byte[] getPDFBytes(final boolean requiresApproval) throws IOException {
        // Rendering happens once; requiresApproval only matters on the first call.
        if (pdfBytes == null) {
            ORPPDFCertificate cert = ORPPDFCertificate.getCertificate(info);
            cert.renderContent();
            pdfBytes = cert.getBytes();
            // The approver's signature is stamped in only when no separate approval step is
            // required.
            if (!requiresApproval)
                pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes, info.getApprover());
        }

        // A clone is returned so callers cannot alter the cached bytes.
        return pdfBytes == null ? new byte[0] : pdfBytes.clone();
    }

    @Override
    public String getSerial() {
        return info.getSerialNumber();
    }

    @Override
    public void parse(final Iterator<Row> rowIterator) {
        // Each pass collects one section and dispatches it. When the iterator runs out inside
        // parseSection, the last section is still dispatched before the loop ends. UNKNOWN has no
        // case, so its rows are ignored.
        while (rowIterator.hasNext()) {
            parseSection(rowIterator);
            switch (currentSection) {
                case DATA:
                    parseData();
                    break;
                case TEMPERATURE:
                    parseTemperatureData();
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
            }
        }
    }

    /**
     * Reads the first cell of the section's first row; a formula text such as "Ab. Cd" is stored
     * as "abcd".
     */
    private void parseApprover() {
        final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
        final Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setApprover(cell.getStringCellValue().toLowerCase(Locale.ROOT).replace(".", "").replaceAll(" ", ""));
                break;
        }
    }

    /**
     * The formula's date value becomes epoch milliseconds and is later used as both the
     * calibration date and the logger date.
     */
    private void parseCalDate() {
        final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
        final Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setMeasurementDate(cell.getDateCellValue().getTime());
                break;
        }
    }

    /**
     * Column 0 holds the channel index as a number (2.0 becomes 2) and column 1 the ranging text.
     * Only formula cells are read, with text tried before number.
     */
    private void parseChannelData() {
        final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
        while (cellIterator.hasNext()) {
            Object value = 0;
            final Cell cell = cellIterator.next();
            switch (cell.getCellTypeEnum()) {
                case FORMULA:
                    try {
                        value = cell.getStringCellValue();
                    } catch (IllegalStateException e) {
                        value = cell.getNumericCellValue();
                    }
                    switch (cell.getColumnIndex()) {
                        case 0:
                            // The cast assumes the string read failed and the numeric fallback
                            // produced a Double.
                            final Double index = (Double) value;
                            info.setChannelIndex(index.intValue());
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
     * Each row supplies one calibration point: column 0 the reference type, column 1 the reference
     * turbidity and column 2 the voltage ratio. Arrays are sized by row count, so a row without
     * formulas leaves null or 0 at its position.
     */
    private void parseData() {
        final TurbidityCalibrationData data = new TurbidityCalibrationData();
        int numOfCoeffs = rows.size();
        double[] referenceTurbidity = new double[numOfCoeffs];
        double[] voltageRatio = new double[numOfCoeffs];
        String[] referenceType = new String[numOfCoeffs];
        int i = 0;
        for (final Row r : rows) {
            Object value = 0;
            final Iterator<Cell> cellIterator = r.cellIterator();
            while (cellIterator.hasNext()) {
                final Cell cell = cellIterator.next();
                switch (cell.getCellTypeEnum()) {
                    case FORMULA:
                        try {
                            // Number is tried first here, unlike the single-row readers, because
                            // two of the three columns are numeric.
                            value = cell.getNumericCellValue();
                        } catch (IllegalStateException e) {
                            value = cell.getStringCellValue();
                        }
                        switch (cell.getColumnIndex()) {
                            case 0:
                                referenceType[i] = (String) value;
                                break;
                            case 1:
                                referenceTurbidity[i] = (Double) value;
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
        data.setReferenceTurbidity(referenceTurbidity);
        data.setVoltageRatio(voltageRatio);
        info.setData(data);
    }


    /**
     * Column 0 gives the marketing name and column 1 the serial number, from formula cells only.
     */
    private void parseInstrumentData() {
        final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
        while (cellIterator.hasNext()) {
            Object value = 0;
            final Cell cell = cellIterator.next();
            switch (cell.getCellTypeEnum()) {
                case FORMULA:
                    try {
                        value = cell.getStringCellValue();
                    } catch (IllegalStateException e) {
                        value = cell.getNumericCellValue();
                    }
                    switch (cell.getColumnIndex()) {
                        case 0:
                            // Only the first space-separated word is kept. A space is then
                            // inserted after each model search string it contains, so a word made
                            // of a search string followed by a suffix becomes the search string, a
                            // space and the suffix.
                            String name = ((String) value).split(" ")[0];
                            for (final Model model : Model.values()) {
                                if (name.contains(model.getSearchString())) {
                                    name = name.replace(model.getSearchString(), model.getSearchString() + " ");
                                }
                            }
                            info.setMarketingName(name);
                            break;
                        case 1:
                            final Double serial = (Double) value;
                            // The numeric serial is truncated to integer text, so 12345.0 becomes
                            // "12345".
                            info.setSerialNumber(Integer.toString(serial.intValue()));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Same as the calibration-date reader but fills the issue date, converted to epoch
     * milliseconds.
     */
    private void parseIssueDate() {
        final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
        final Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setIssueDate(cell.getDateCellValue().getTime());
                break;
        }
    }

    /**
     * Normalised the same way as the approver so both names work as technician lookup keys, for
     * example "Ab. Cd" becomes "abcd".
     */
    private void parseOperator() {
        final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
        final Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setOperator(cell.getStringCellValue().toLowerCase(Locale.ROOT).replace(".", "").replaceAll(" ", ""));
                break;
        }
    }

    // Collects the rows of the current section until the next section heading is reached.
    private void parseSection(final Iterator<Row> rowIterator) {
        // Promotes the heading consumed at the end of the previous call to be the current section.
        if (nextSection != null)
            currentSection = nextSection;
        rows.clear();
        while (rowIterator.hasNext()) {
            final Row row = rowIterator.next();
            final Iterator<Cell> cellIterator = row.cellIterator();
            // Rows with no cells are skipped entirely.
            if (cellIterator.hasNext()) {
                final Cell cell = cellIterator.next();
                switch (cell.getCellTypeEnum()) {
                    case STRING:
                        // Only a text first cell can start a section; text that is not a heading
                        // is kept as data.
                        final Section section = Section.getSection(cell.getStringCellValue());
                        if (section.equals(Section.UNKNOWN)) {
                            rows.add(row);
                            continue;
                        }
                        // On the first heading, rows gathered before it are dropped because they
                        // belong to no section.
                        if (currentSection == null) {
                            currentSection = section;
                            rows.clear();
                        } else {
                            // The next heading ends this section; it is remembered rather than
                            // lost, because its row has already been taken from the iterator.
                            nextSection = section;
                            return;
                        }
                        break;
                    default:
                        rows.add(row);
                }
            }
        }
    }

    /**
     * Column 0 gives the sensor name. Column 1 gives the sensor serial, which may be numeric or
     * text; a numeric 678.0 is stored as "678".
     */
    private void parseSensorData() {
        final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
        while (cellIterator.hasNext()) {
            Object value = 0;
            final Cell cell = cellIterator.next();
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
                            if (value instanceof Number)
                                value = Integer.toString(((Double) value).intValue());
                            info.setSensorSerial(value.toString());
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Reads the first cell of the first row as a numeric formula result and stores it as the
     * temperature.
     */
    private void parseTemperatureData() {
        final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
        final Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                info.setTemperature(cell.getNumericCellValue());
                break;
        }
    }
}
