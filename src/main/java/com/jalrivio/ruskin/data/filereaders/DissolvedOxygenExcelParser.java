/*
 * Turns an Excel sheet of dissolved oxygen calibration results into certificate information, then
 * renders a PDF certificate and a calibration record from it. parse() repeatedly calls
 * parseSection, which fills the shared rows list with the rows under one heading, and then hands
 * them to the reader for that section. Section readers mostly use only formula cells and store
 * their results in info. A heading is found one call ahead: the heading row that ends a block is
 * kept in nextSection and becomes currentSection on the next call. getPDFBytes and getCalibration
 * cache their first result, so parse must run before either of them.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.calibration.CalibrationCondition;
import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationData;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.pdf.certificates.DissolvedOxygenCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.DissolvedOxygenPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class DissolvedOxygenExcelParser implements IExcelParser {
	private static final Logger LOG = Logger.getLogger(DissolvedOxygenExcelParser.class);
	/**
	 * Receives everything parse extracts; getPDFBytes and getCalibration read from it.
	 */
	protected final DissolvedOxygenCalibrationCertificateInformation info = new DissolvedOxygenCalibrationCertificateInformation();
	/**
	 * Cached rendered certificate; it is null until the first getPDFBytes call.
	 */
	protected byte[] pdfBytes;
	protected SFCalibration sfCalibration;
	/**
	 * The section whose rows are in rows; nextSection holds the heading row that ended the
	 * previous block.
	 */
	private Section currentSection = null;
	private Section nextSection = null;
	/**
	 * Rows belonging to the current section; parseSection clears it on each call.
	 */
	protected final ArrayList<Row> rows = new ArrayList<>();

	/**
	 * Builds the record once and returns the same object afterwards, so requiresApproval only
	 * matters on the first call. The file name combines serial, channel and measurement date, e.g.
	 * serial 12345 and channel 2 give 12345_DO_2_ followed by the formatted date and .pdf.
	 */
	@Override
	public SFCalibration getCalibration(boolean requiresApproval) throws IOException {
		if(sfCalibration != null){
			return sfCalibration;
		}
		sfCalibration = new SFCalibration();
		sfCalibration.setCoreCoefficients(info.getCoefficients());
		if (info.getCorrectionCoefficients() != null) {
			sfCalibration.setCorrectionCoefficients(info.getCorrectionCoefficients());
		}
		sfCalibration.setCertificateBody(getPDFBytes(requiresApproval));
		final String fileName = getSerial() + "_DO_" + getChannelIndex() + "_" + TimeUtils.formatInstantForFilename(info.getMeasurementDate()) + ".pdf";
		sfCalibration.setCertificateName(fileName);

		// A failed technician lookup is only logged. If the operator lookup fails, neither
		// operator nor approver is set.
		try {
			final SFTechnician operator = SalesforceManager.getTechnician(info.getOperator());
			sfCalibration.setOperator(operator.getId());
			// The approver is stored only when no approval is pending, which matches getPDFBytes
			// adding the approver signature in that case.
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

	@SuppressWarnings("Duplicates")
	private double[] getCoefficients() {
		final List<Double> coefficients = new ArrayList<>();
		for (final Row row : rows) {
			double value = 0.0;
			final Iterator<Cell> cellIterator = row.cellIterator();
			while (cellIterator.hasNext()) {
				final Cell cell = cellIterator.next();
				switch (cell.getCellTypeEnum()) {
					case FORMULA:
						try {
							value = cell.getNumericCellValue();
						} catch (IllegalStateException e) {
							value = Double.NaN;
						}
						coefficients.add(value);
						break;
				}
			}
		}
		return coefficients.stream().mapToDouble(d -> d).toArray();
	}

	@Override
	public byte[] getPDFBytes(boolean requiresApproval) throws IOException {
		if (pdfBytes == null) {
			DissolvedOxygenPDFCertificate cert = DissolvedOxygenPDFCertificate.getCertificate(info);
			cert.renderContent();

			pdfBytes = cert.getBytes();
			if (!requiresApproval) {
				pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes, info.getApprover());
			}


		}
		return pdfBytes == null ? new byte[]{} : pdfBytes.clone();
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
				case CORRECTIONCOEFFS:
					info.setCorrectionCoefficients(getCoefficients());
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
				case CONDITIONS:
					parseCalibrationConditionData();
					break;
				case UNKNOWN:
				default:
					break;
			}
		}
	}

	@SuppressWarnings("Duplicates")
	private void parseApprover() {
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		final Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
			case FORMULA:
				info.setApprover(cell.getStringCellValue().toLowerCase(Locale.ROOT)
						.replace(".", "")
						.replaceAll(" ", ""));
				break;
		}
	}

	private void parseCalDate() {
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		final Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
			case FORMULA:
				// The formula's date result is stored as epoch milliseconds.
				info.setMeasurementDate(cell.getDateCellValue().getTime());
				break;
		}
	}

	@SuppressWarnings("Duplicates")
	private void parseCalibrationConditionData() {
		final ArrayList<CalibrationCondition> conditions = new ArrayList<>();
		for (final Row row : rows) {
			final CalibrationCondition condition = new CalibrationCondition();
			Object value = 0;
			final Iterator<Cell> cellIterator = row.cellIterator();
			while (cellIterator.hasNext()) {
				final Cell cell = cellIterator.next();
				switch (cell.getCellTypeEnum()) {
					case STRING:
						value = cell.getStringCellValue();
						break;
					case FORMULA:
						try {
							value = cell.getNumericCellValue();
						} catch (IllegalStateException e) {
							value = cell.getStringCellValue();
						}
						break;
					default:
						continue;
				}
				switch (cell.getColumnIndex()) {
					case 0:
						condition.setParameter((String) value);
						break;
					case 1:
						condition.setValue((Double) value);
						break;
					case 2:
						condition.setUnits((String) value);
						break;
				}
			}
			conditions.add(condition);
		}
		info.setCalibrationConditions(conditions);
	}

	@SuppressWarnings("Duplicates")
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

	@SuppressWarnings("Duplicates")
	protected void parseData() {
		final DissolvedOxygenCalibrationData data = new DissolvedOxygenCalibrationData();
		int numOfCoeffs = rows.size();
		String[] method = new String[numOfCoeffs];
		double[] reference = new double[numOfCoeffs];
		double[] voltageRatio = new double[numOfCoeffs];
		int i = 0;
		for (final Row row : rows) {
			Object value = 0;
			final Iterator<Cell> cellIterator = row.cellIterator();
			while (cellIterator.hasNext()) {
				final Cell cell = cellIterator.next();
				switch (cell.getCellTypeEnum()) {
					case FORMULA:
						try {
							value = cell.getNumericCellValue();
						} catch (IllegalStateException e) {
							value = cell.getStringCellValue();
						}
						switch (cell.getColumnIndex()) {
							case 0:
								method[i] = (String) value;
								break;
							case 1:
								reference[i] = (Double) value;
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
		data.setReferenceMethod(method);
		data.setReference(reference);
		data.setVoltageRatio(voltageRatio);

		info.setData(data);
	}

	@SuppressWarnings("Duplicates")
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
					// Column 0 keeps the first word of the text and adds a space after any model
					// search string found in it, e.g. search string "XY" turns "XYduo" into "XY
					// duo". Column 1 is a numeric serial truncated to int, e.g. 12345.0 gives
					// "12345".
					switch (cell.getColumnIndex()) {
						case 0:
							String name = ((String) value).split(" ")[0];
							for (Model model : Model.values()) {
								if (name.contains(model.getSearchString())) {
									name = name.replace(model.getSearchString(), model.getSearchString() + " ");
								}
							}
							info.setMarketingName(name);
							break;
						case 1:
							Double serial = (Double) value;
							info.setSerialNumber(Integer.toString(serial.intValue()));
							break;
					}
					break;
			}
		}
	}

	private void parseIssueDate() {
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		final Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
			case FORMULA:
				// Same handling as parseCalDate, but the result is stored as the issue date.
				info.setIssueDate(cell.getDateCellValue().getTime());
				break;
		}
	}

	@SuppressWarnings("Duplicates")
	private void parseOperator() {
		final Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		final Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
			case FORMULA:
				info.setOperator(cell.getStringCellValue().toLowerCase(Locale.ROOT)
						.replace(".", "")
						.replaceAll(" ", ""));
				break;
		}
	}

	/**
	 * Reads rows until the next heading, i.e. a row whose first cell is a string matching a
	 * Section. Trace: "instrument", a data row, then "sensor". The first call sets currentSection
	 * to INSTRUMENT, collects the data row, stores SENSOR in nextSection and stops. The next call
	 * switches to SENSOR before collecting. Rows with no cells are dropped, heading rows are never
	 * added, and strings that are not headings are kept as data.
	 */
	private void parseSection(Iterator<Row> rowIterator) {
		if (nextSection != null) {
			currentSection = nextSection;
		}
		rows.clear();
		while (rowIterator.hasNext()) {
			final Row row = rowIterator.next();
			final Iterator<Cell> cellIterator = row.cellIterator();
			if (cellIterator.hasNext()) {
				final Cell cell = cellIterator.next();
				if (CellType.STRING.equals(cell.getCellTypeEnum())) {
					final Section section = Section.getSection(cell.getStringCellValue());
					if (section.equals(Section.UNKNOWN)) {
						rows.add(row);
					} else {
						if (currentSection == null) {
							currentSection = section;
							rows.clear();
						} else {
							nextSection = section;
							break;
						}
					}
				} else {
					rows.add(row);
				}
			}
		}
	}

	@SuppressWarnings("Duplicates")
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
					// Column 0 text is split on ':'. With a colon, the part after the first colon
					// has '#' and "Serial" removed, e.g. "Sensor: #77" gives " 77" with its
					// leading space kept; without one, the whole text is used. Column 1 numbers
					// become integer strings, and text is kept as is.
					switch (cell.getColumnIndex()) {
						case 0:
							final String[] values = ((String) value).split(":");
							final String sensor = values.length > 1 ? values[1].replace("#", "").replace("Serial", "") : values[0];
							info.setSensor(sensor);
							break;
						case 1:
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
		CONDITIONS("conditions"),
		UNKNOWN("");

		private final String heading;

		Section(String heading) {
			this.heading = heading;
		}

		public String getHeading() {
			return heading;
		}

		/**
		 * Headings match case-insensitively; text that matches no heading gives UNKNOWN, so
		 * parseSection treats that row as data.
		 */
		public static Section getSection(String heading) {
			for (final Section section : Section.values()) {
				if (section.getHeading().toLowerCase(Locale.ROOT).equals(heading.toLowerCase(Locale.ROOT))) {
					return section;
				}
			}
			return UNKNOWN;
		}
	}
}
