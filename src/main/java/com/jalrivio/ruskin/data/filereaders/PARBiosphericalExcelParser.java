/*
 * Reads a calibration spreadsheet, split into sections by heading rows, into a certificate
 * information object, then builds a PDF certificate and a Salesforce calibration record from it.
 * parse repeatedly calls parseSection, which fills the shared rows list with one section's data
 * rows and sets currentSection, then sends those rows to the matching per-section reader, which
 * copies formula-cell results into info. getCalibration and getPDFBytes read only info, so they
 * must follow parse. Each caches its first result, so a different requiresApproval on a later call
 * changes nothing.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.calibration.PARBiosphericalCalibrationData;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.pdf.certificates.PARBiosphericalCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PARBiosphericalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class PARBiosphericalExcelParser implements IExcelParser {
	private static final Logger LOG = Logger.getLogger(PARBiosphericalExcelParser.class);
	/**
	 * Collects every parsed value, and is the sole input for both the PDF and the calibration
	 * record.
	 */
	private final PARBiosphericalCalibrationCertificateInformation info = new PARBiosphericalCalibrationCertificateInformation();
	private byte[] pdfBytes;
	private SFCalibration sfCalibration;
	/**
	 * Set by parseSection: nextSection holds a heading already read from the iterator, which
	 * becomes currentSection on the following call.
	 */
	private Section currentSection = null;
	private Section nextSection = null;
	/**
	 * Buffer reused for each section; it holds only the rows of the section being read and is
	 * cleared at the start of every parseSection call.
	 */
	private final ArrayList<Row> rows = new ArrayList<>();

	/**
	 * Built once. Later calls return the same object whatever requiresApproval is. The file name
	 * joins serial, channel and measurement date; for example, serial "12345" and channel 2 give
	 * "12345_PAR_2_" plus the formatted date and ".pdf".
	 */
	@Override
	public SFCalibration getCalibration(boolean requiresApproval) throws IOException {
		if (sfCalibration != null)
			return sfCalibration;
		sfCalibration = new SFCalibration();
		sfCalibration.setCoreCoefficients(info.getCoefficients());
		sfCalibration.setCertificateBody(getPDFBytes(requiresApproval));
		final String fileName = getSerial() + "_PAR_" + getChannelIndex() + "_"
									+ TimeUtils.formatInstantForFilename(info.getMeasurementDate()) + ".pdf";
		sfCalibration.setCertificateName(fileName);
		// Both lookups share one try, so if the operator lookup fails the approver is never looked
		// up. The error is only logged, and the record is returned without those ids.
		try {
			final SFTechnician operator = SalesforceManager.getTechnician(info.getOperator());
			sfCalibration.setOperator(operator.getId());
			// The approver is recorded only when no approval is required, matching the signature
			// that getPDFBytes adds under the same condition.
			if (!requiresApproval) {
				final SFTechnician approver = SalesforceManager.getTechnician(info.getApprover());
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
	 * Gives one coefficient per section row, in row order; three rows give an array of length 3.
	 * Only formula cells count, and the last one in a row wins. A row with no formula cell leaves
	 * 0. A formula whose result is not numeric makes getNumericCellValue throw
	 * IllegalStateException, which is stored as NaN.
	 */
	private double[] getCoefficients() {
		double value;
		final int numOfCoeffs = rows.size();
		final double[] coeffs = new double[numOfCoeffs];
		int i = 0;
		for (final Row row : rows) {
			value = 0;
			final Iterator<Cell> cellIterator = row.cellIterator();
			while (cellIterator.hasNext()) {
				final Cell cell = cellIterator.next();
				switch (cell.getCellTypeEnum()) {
					case FORMULA:
						try {
							value = cell.getNumericCellValue();
						} catch (final IllegalStateException e) {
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

	/**
	 * Renders the certificate from info on first call only. When approval is not required, the
	 * approver's signature is stamped onto the rendered bytes.
	 */
	@Override
	public byte[] getPDFBytes(boolean requiresApproval) throws IOException {
		if (pdfBytes == null) {
			final PARBiosphericalPDFCertificate cert = PARBiosphericalPDFCertificate.getCertificate(info);
			cert.renderContent();
			pdfBytes = cert.getBytes();
			if (!requiresApproval) {
				pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes, info.getApprover());
			}
		}
		// Hands back a clone so callers cannot alter the cached bytes; null becomes an empty
		// array.
		return pdfBytes == null ? new byte[0] : pdfBytes.clone();
	}
	@Override
	public String getSerial() {
		return info.getSerialNumber();
	}
	/**
	 * A heading that appears twice is read twice, and the later section overwrites the earlier
	 * values in info.
	 */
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
				case STANDARD:
					parseStandard();
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Reads only the first cell of the first section row. The name is lowercased and its dots and
	 * spaces are removed, so "A. B" becomes "ab"; this is the key later passed to the technician
	 * lookup and the signature step.
	 */
	private void parseApprover() {
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		final Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
			case FORMULA:
				info.setApprover(cell.getStringCellValue().toLowerCase(Locale.ROOT).replace(".", "").replaceAll(" ", ""));
				break;
			default:
				break;
		}
	}
	/**
	 * The date is taken from the first cell of the first row and stored as epoch milliseconds from
	 * the cell's Date value.
	 */
	private void parseCalDate() {
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		final Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
			case FORMULA:
				info.setMeasurementDate(cell.getDateCellValue().getTime());
				break;
			default:
				break;
		}
	}
	/**
	 * Column 0 must hold a numeric formula result. Reading it as text throws, so the number is
	 * used and truncated; 2.0 becomes channel 2.
	 */
	private void parseChannelData() {
		Object value;
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell;
		while (cellIterator.hasNext()) {
			value = 0;
			cell = cellIterator.next();
			switch (cell.getCellTypeEnum()) {
				case FORMULA:
					try {
						value = cell.getStringCellValue();
					} catch (final IllegalStateException e) {
						value = cell.getNumericCellValue();
					}
					switch (cell.getColumnIndex()) {
						case 0:
							final Double index = (Double) value;
							info.setChannelIndex(index.intValue());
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
	/**
	 * Each section row becomes one calibration point, with arrays sized to the row count. Column 0
	 * is the reference type and columns 1 to 4 are numbers. Columns beyond 4 and non-formula cells
	 * are skipped, so those slots keep null or 0.
	 */
	private void parseData() {
		final PARBiosphericalCalibrationData data = new PARBiosphericalCalibrationData();
		Object value;
		final int numOfCoeffs = rows.size();
		final String[] referenceType = new String[numOfCoeffs];
		final double[] referenceQuanta = new double[numOfCoeffs];
		final double[] referenceValues = new double[numOfCoeffs];
		final double[] sensorOutput = new double[numOfCoeffs];
		final double[] voltageRatio = new double[numOfCoeffs];
		int i = 0;
		for (final Row row : rows) {
			value = 0;
			final Iterator<Cell> cellIterator = row.cellIterator();
			while (cellIterator.hasNext()) {
				final Cell cell = cellIterator.next();
				switch (cell.getCellTypeEnum()) {
					case FORMULA:
						// Numeric is tried first; text results throw and fall back to the string,
						// which only column 0 expects.
						try {
							value = cell.getNumericCellValue();
						} catch (final IllegalStateException e) {
							value = cell.getStringCellValue();
						}
						switch (cell.getColumnIndex()) {
							case 0:
								referenceType[i] = (String) value;
								break;
							case 1:
								referenceQuanta[i] = (Double) value;
								break;
							case 2:
								referenceValues[i] = (Double) value;
								break;
							case 3:
								sensorOutput[i] = (Double) value;
								break;
							case 4:
								voltageRatio[i] = (Double) value;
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
		data.setReferenceQuantaValues(referenceQuanta);
		data.setReferenceValue(referenceValues);
		data.setSensorOutputValues(sensorOutput);
		data.setVoltageRatio(voltageRatio);
		info.setData(data);
	}
	/**
	 * Column 0 gives the marketing name and column 1 the serial, both from the first section row.
	 */
	private void parseInstrumentData() {
		Object value;
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell;
		while (cellIterator.hasNext()) {
			value = 0;
			cell = cellIterator.next();
			switch (cell.getCellTypeEnum()) {
				case FORMULA:
					try {
						value = cell.getStringCellValue();
					} catch (final IllegalStateException e) {
						value = cell.getNumericCellValue();
					}
					switch (cell.getColumnIndex()) {
						case 0:
							// Keeps the first space-separated word, then for each model whose
							// search string appears in it, puts a space after every occurrence of
							// that string.
							String name = ((String) value).split(" ")[0];
							for (final Model model : Model.values())
								if (name.contains(model.getSearchString()))
									name = name.replace(model.getSearchString(), model.getSearchString() + " ");
							info.setMarketingName(name);
							break;
						case 1:
							// The serial is stored as a number, so it is truncated to text;
							// 12345.0 becomes "12345".
							final Double serial = (Double) value;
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
	/**
	 * Same layout as the calibration date: first cell, epoch milliseconds.
	 */
	private void parseIssueDate() {
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		final Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
			case FORMULA:
				info.setIssueDate(cell.getDateCellValue().getTime());
				break;
			default:
				break;
		}
	}
	/**
	 * Normalised the same way as the approver, so "A. B" becomes "ab".
	 */
	private void parseOperator() {
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		final Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
			case FORMULA:
				info.setOperator(cell.getStringCellValue().toLowerCase(Locale.ROOT).replace(".", "").replaceAll(" ", ""));
				break;
			default:
				break;
		}
	}
	// Collects the rows of the current section until the next section heading is found
	private void parseSection(Iterator<Row> rowIterator) {
		Cell cell;
		Row row;
		// Promotes the heading that ended the previous call, whose row the iterator has already
		// passed.
		if (nextSection != null)
			currentSection = nextSection;
		rows.clear();
		while (rowIterator.hasNext()) {
			row = rowIterator.next();
			final Iterator<Cell> cellIterator = row.cellIterator();
			while (cellIterator.hasNext()) {
				cell = cellIterator.next();
				// Only a row's first cell is examined; the break at the end of the loop skips the
				// rest. Rows with no cells are dropped.
				switch (cell.getCellTypeEnum()) {
					case STRING:
						final Section section = Section.getSection(cell.getStringCellValue());
						if (section.equals(Section.UNKNOWN)) {
							rows.add(row);
						} else {
							// The first heading in the sheet opens a section and discards any rows
							// read before it.
							if (currentSection == null) {
								currentSection = section;
								rows.clear();
							} else {
								// Any later heading ends this call without adding its row; it is
								// applied on the next call.
								nextSection = section;
								return;
							}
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
	/**
	 * Column 1 may be text or a number; a number is truncated, so 987.0 becomes "987".
	 */
	private void parseSensorData() {
		Object value;
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell;
		while (cellIterator.hasNext()) {
			value = 0;
			cell = cellIterator.next();
			switch (cell.getCellTypeEnum()) {
				case FORMULA:
					try {
						value = cell.getStringCellValue();
					} catch (final IllegalStateException e) {
						value = cell.getNumericCellValue();
					}
					switch (cell.getColumnIndex()) {
						case 0:
							info.setSensor((String) value);
							break;
						case 1:
							if (value instanceof Number) {
								value = Integer.toString(((Double) value).intValue());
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
	/**
	 * Only column 0 of the first row is used, as the standard's name.
	 */
	private void parseStandard() {
		Object value;
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell;
		while (cellIterator.hasNext()) {
			value = 0;
			cell = cellIterator.next();
			switch (cell.getCellTypeEnum()) {
				case FORMULA:
					try {
						value = cell.getStringCellValue();
					} catch (final IllegalStateException e) {
						value = cell.getNumericCellValue();
					}
					switch (cell.getColumnIndex()) {
						case 0:
							info.setStandard((String) value);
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
	/**
	 * Headings match whole cell text ignoring case, with no trimming, so " data" or "data:" is
	 * treated as an ordinary data row.
	 */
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
		STANDARD("standard"),
		UNKNOWN("");

		private final String heading;

		/**
		 * Compares both sides lowercased with the root locale, so results do not depend on the
		 * default locale; text matching no heading gives UNKNOWN.
		 */
		public static Section getSection(String heading) {
			for (Section section : values()) {
				if (section.getHeading().toLowerCase(Locale.ROOT).equals(heading.toLowerCase(Locale.ROOT)))
					return section;
			}
			return UNKNOWN;
		}

		Section(String heading) {
			this.heading = heading;
		}

		public String getHeading() {
			return this.heading;
		}
	}
}
