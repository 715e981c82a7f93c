/*
 * Reads a turbidity calibration worksheet row by row, groups the rows under section headings, and
 * fills a TurbidityCalibrationCertificateInformation from each section. parse repeatedly calls
 * parseSection, which gathers the rows after a heading into the shared rows list and stops at the
 * next heading, remembering it in nextSection. parse then dispatches on currentSection to a reader
 * that looks only at rows. After parsing, getCalibration and getPDFBytes build, cache and return
 * the certificate and Salesforce calibration record from the collected info.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TurbidityCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.TurbidityPDFCertificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class TurbidityExcelParser implements IExcelParser {


	/**
	 * Headings are matched against the first cell of a row; UNKNOWN is what any non-heading text
	 * maps to.
	 */
	private enum Section {

		DATA( "data"),
		TEMPERATURE("temperature"),
		INSTRUMENT("instrument"),
		SENSOR("sensor"),
		CALDATE("caldate"),
		ISSUEDATE("issuedate"),
		CORECOEFFS("corecoeffs"),
		CHANNEL("channel"),
		OPERATOR("operator"),
		APPROVER("approver"),
		UNITS("units"),
		UNKNOWN("");


		private final String heading;

		/**
		 * The match ignores case using Locale.ROOT, so "CalDate" maps to CALDATE; text matching no
		 * heading yields UNKNOWN.
		 */
		public static Section getSection(String heading) {

			for (Section section : Section.values()) {

				if (section.getHeading().toLowerCase(Locale.ROOT).equals(heading.toLowerCase(Locale.ROOT))) {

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
	private static final Logger LOG = Logger.getLogger(TurbidityExcelParser.class);

	private final TurbidityCalibrationCertificateInformation info = new TurbidityCalibrationCertificateInformation();

    /**
     * currentSection names the section whose rows are in rows; nextSection holds the heading that
     * ended the previous scan, because that heading row has already been taken from the iterator.
     */
    private Section currentSection = null;
    private Section nextSection = null;
    // contains all rows for each section
    private final ArrayList<Row> rows = new ArrayList<Row>();

    private byte[] pdfBytes;

    private SFCalibration sfCalibration;

	@Override
	public SFCalibration getCalibration(boolean requiresApproval) throws IOException {

		// Later calls return the cached record, even if requiresApproval differs from the first
		// call.
		if (sfCalibration != null) {

			return sfCalibration;
		}

		sfCalibration = new SFCalibration();

		sfCalibration.setCoreCoefficients(info.getCoefficients());

		sfCalibration.setCertificateBody(getPDFBytes(requiresApproval));

		// For example, serial "123456" and channel 1 give "123456_Turb_1_" followed by the
		// formatted measurement date and ".pdf".
		String fileName = getSerial() + "_Turb_" + getChannelIndex() + "_"
				+ TimeUtils.formatInstantForFilename(info.getMeasurementDate()) + ".pdf";
		sfCalibration.setCertificateName(fileName);

		// A Salesforce lookup failure is only logged, so the record is still returned with the
		// operator, the approver, or both left unset.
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
	 * Read in the core coefficients from the excel doc. The coefficients are read from all rows in the corecoeffs section
	 *
	 * @return one coefficient per row of the section
	 */
	private double[] getCoefficients() {

		int numOfCoeffs = rows.size();
		double[] coeffs = new double[numOfCoeffs];
		int i = 0;

		// Row n fills entry n. A row with no numeric cell leaves 0.0, and if a row has several
		// numeric cells the last one wins.
		for (Row row : rows) {

			double value = 0;

			Iterator<Cell> cellIterator = row.cellIterator();
			while (cellIterator.hasNext()) {

				Cell cell = cellIterator.next();

				switch (cell.getCellTypeEnum()) {

				case FORMULA:
				case NUMERIC:

					try {

						// A formula whose result is text makes this throw, and the entry becomes
						// NaN instead.
						value = cell.getNumericCellValue();

					} catch (IllegalStateException e) {

						value = Double.NaN;
					}

					coeffs[i] = value;
					break;

				default:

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

			TurbidityPDFCertificate cert = TurbidityPDFCertificate.getCertificate(info);
			cert.renderContent();

			pdfBytes = cert.getBytes();

			if (!requiresApproval) {

				// Add the approver signature to the bytes
				pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes, info.getApprover());
			}
		}

		// A copy is returned so callers cannot change the cached bytes; if rendering produced
		// null, an empty array comes back.
		return pdfBytes == null ? new byte[0] : pdfBytes.clone();
	}

	@Override
	public String getSerial() {

		return info.getSerialNumber();
	}

	@Override
	public void parse(Iterator<Row> rowIterator) {

		// Each pass gathers one section's rows and hands them to its reader. The last section is
		// dispatched after parseSection runs out of rows.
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

					// Every row of the section becomes one coefficient, in sheet order.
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
				case UNITS:
					parseUnits();

					break;
					
				default:

					break;
			}
		}
	}


	private void parseApprover() {

		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();

		// Only the first cell of the section's first row is read, and only when it is a formula;
		// any other cell type leaves the approver unset.
		switch (cell.getCellTypeEnum()) {

			case FORMULA:

				// Remove grammar info and spaces to match SF format
				info.setApprover(cell.getStringCellValue().toLowerCase(Locale.ROOT).replace(".","").replaceAll(" ", ""));
				break;

			default:

				break;
		}
	}

	private void parseCalDate() {

		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();

		switch (cell.getCellTypeEnum()) {

			case FORMULA:

				// The formula's date value is stored as epoch milliseconds.
				info.setMeasurementDate(cell.getDateCellValue().getTime());
				break;

			default:

				break;
		}
	}

	private void parseChannelData() {

		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		while (cellIterator.hasNext()) {

			Cell cell = cellIterator.next();

			Object value = 0;

			switch (cell.getCellTypeEnum()) {

				case FORMULA:

					try {

						// Text is tried first; a numeric formula result makes this throw, so the
						// number is used instead.
						value = cell.getStringCellValue();

					} catch (IllegalStateException e) {

						value = cell.getNumericCellValue();
					}

					// Column 0 holds the channel index as a number, truncated so that 2.0 becomes
					// 2. Column 1 holds the ranging as text, with numbers rendered by
					// Double.toString, so 10 becomes "10.0".
					switch (cell.getColumnIndex()) {

					    case 0:
							Double index = (Double)value;
							info.setChannelIndex(index.intValue());
							break;

						case 1:
							if (value instanceof Number) {

								value = Double.toString(((Double)value).doubleValue());
							}
							info.setChannelRanging(value.toString());

							break;
						default:

							break;
					}

					break;

				default:

					break;
			}
		}
	}

	private void parseData() {

		TurbidityCalibrationData data = new TurbidityCalibrationData();

		// All three arrays are sized to the section's row count, and i advances once per row, so
		// the arrays stay aligned. Columns missing from a row leave null or 0.0.
		int numOfCoeffs = rows.size();
		double[] referenceTurbidity = new double[numOfCoeffs];
		double[] voltageRatio = new double[numOfCoeffs];
		String[] referenceType = new String[numOfCoeffs];

		int i = 0;
		for (Row row : rows) {

			Iterator<Cell> cellIterator = row.cellIterator();
			while (cellIterator.hasNext()) {

				Cell cell = cellIterator.next();

				Object value = 0;

				switch (cell.getCellTypeEnum()) {

					case FORMULA:

						try {

							// A number is tried first, with text as the fallback. Column 0 is cast
							// to String, and columns 1 and 2 are cast to Double.
							value = cell.getNumericCellValue();

						} catch (IllegalStateException e) {

							value = cell.getStringCellValue();
						}

						switch (cell.getColumnIndex()) {
							case 0:


								referenceType[i] = (String)value;

								break;

							case 1:

								referenceTurbidity[i] = (Double)value;
								break;

							case 2:

								voltageRatio[i] = (Double)value;
								break;

							default:

								break;
						}

						break;

					default:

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

	private void parseInstrumentData() {

		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		while (cellIterator.hasNext()) {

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
						case 0:
							// Keeps only the text before the first space.
							String name = ((String)value).split(" ")[0];

							// Insert a space after any known model search string in the name
							for (Model model : Model.values()) {

								if (name.contains(model.getSearchString())) {

									name = name.replace(model.getSearchString(), model.getSearchString() + " ");
								}
							}

							info.setMarketingName(name);
							break;

						case 1:
							// The serial arrives as a number and is truncated to integer text, so
							// 123456.0 becomes "123456".
							Double serial = (Double)value;
							info.setSerialNumber(Integer.toString(serial.intValue()));
							break;

						default:

							break;
					}

					break;

				default:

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

			default:

				break;
		}
	}

	/**
	 * Reads only the first cell of the first row, and only when it is a formula; other cell types
	 * leave the operator unset.
	 */
	private void parseOperator() {

		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();

		switch (cell.getCellTypeEnum()) {

			case FORMULA:

				// Remove grammar info and spaces to match SF format
				info.setOperator(cell.getStringCellValue().toLowerCase(Locale.ROOT).replace(".","").replaceAll(" ", ""));
				break;

			default:

				break;
		}
	}

	/**
	 * Collects the rows of one section into rows, which is emptied first so that readers see only
	 * this section. A heading remembered from the previous scan becomes current.
	 */
	private void parseSection(Iterator<Row> rowIterator) {

		if (nextSection != null) {

			currentSection = nextSection;
		}

		rows.clear();


		while (rowIterator.hasNext()) {

			Row row = rowIterator.next();

			Iterator<Cell> cellIterator = row.cellIterator();

			// Rows with no cells are skipped entirely.
			if (cellIterator.hasNext()) {

				Cell cell = cellIterator.next();

				switch (cell.getCellTypeEnum()) {

					case STRING:

						// Rows whose first cell is text but not a heading, and rows starting with
						// a non-text cell, are kept as data.
						Section section = Section.getSection(cell.getStringCellValue());

						if (section.equals(Section.UNKNOWN)) {

							rows.add(row);

						} else {

							// The first heading in the sheet sets the current section and discards
							// any rows read before it.
							if (currentSection == null) {

								currentSection = section;
								rows.clear();

							} else {

								// A later heading ends the scan before it is added; it becomes the
								// current section on the next call.
								nextSection = section;
								return;
							}
						}

						break;

					default:

						rows.add(row);
						break;
				}
			}
		}
	}

	private void parseSensorData() {

		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		while (cellIterator.hasNext()) {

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

					    // Column 0 holds the sensor name as text.
					    case 0:
							info.setSensor((String)value);
							break;

						case 1:
							// Integer
							if (value instanceof Number) {

								// A numeric serial is truncated to integer text, so 4021.0 becomes
								// "4021".
								value = Integer.toString(((Double)value).intValue());
							}

							info.setSensorSerial(value.toString());

							break;
						default:

							break;
					}

					break;

				default:

					break;
			}
		}
	}

    private void parseUnits() {

        // The units text comes from the first cell of the section's first row, and only when it is
        // a formula.
        Iterator<Cell> cellIterator = rows.get(0).cellIterator();
        Cell cell = cellIterator.next();
        switch (cell.getCellTypeEnum()) {

            case FORMULA:

                info.setUnits(cell.getStringCellValue());
                break;

            default:

                break;
        }
    }
	private void parseTemperatureData() {

		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();

		switch (cell.getCellTypeEnum()) {

			case FORMULA:

				// The temperature is read as the formula's numeric result; a formula with a text
				// result throws here.
				info.setTemperature(cell.getNumericCellValue());
				break;

			default:

				break;
		}
	}
}
