/*
 * Turns the rows of a conductivity calibration spreadsheet into certificate information, a PDF
 * certificate and a calibration record. parse walks the rows once. parseSection gathers the rows
 * under one keyword heading into the shared rows buffer, and the switch hands that buffer to the
 * matching parse method, which writes into info. getPDFBytes renders a certificate from info, and
 * getCalibration packs that certificate and the info values into an SFCalibration, so parse has to
 * run before either. Both results are built once and cached on the instance.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationBathData;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationData;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationTemperatureCorrectionData;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.pdf.certificates.CCalXLSToPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.ConductivityCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class ConductivityExcelParser implements IExcelParser {
	private static final Logger LOG = Logger.getLogger(ConductivityExcelParser.class);
	
	/**
	 * Collects every parsed value; each section overwrites only its own fields, so a repeated
	 * heading replaces the earlier value.
	 */
	private final ConductivityCalibrationCertificateInformation info = new ConductivityCalibrationCertificateInformation();
	/**
	 * Cached certificate bytes, set on the first getPDFBytes call.
	 */
	private byte [] pdfBytes;
	private SFCalibration sfCalibration;
	
	/**
	 * Section whose rows are currently in rows; it stays null until the first heading is found.
	 */
	private Section currentSection = null;
	/**
	 * Heading already read while collecting the previous section; parseSection takes it up as the
	 * current section on its next call.
	 */
	private Section nextSection = null;
	
	/**
	 * Data rows of the section being parsed. The buffer is cleared at the start of each
	 * parseSection call and read by the section parsers; heading rows are never added.
	 */
	private final ArrayList<Row> rows = new ArrayList<Row>();
		
	
	/**
	 * Built once; later calls return the same object whatever requiresApproval is, so the first
	 * call's flag decides whether an approver id and signature are set.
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
		// For example, serial 12345 gives "12345_Cond_1_" followed by the filename-formatted
		// measurement date and ".pdf".
		String fileName = getSerial() + "_Cond_" + getChannelIndex()
				+ "_" + TimeUtils.formatInstantForFilename(info.getMeasurementDate()) + ".pdf";
		sfCalibration.setCertificateName(fileName);
		// A failed lookup is only logged and the record is still returned without the ids not yet
		// set; an operator failure also skips the approver lookup.
		try {
			SFTechnician operator =  SalesforceManager.getTechnician(info.getOperator());
			sfCalibration.setOperator(operator.getId());
			// The approver is recorded only when no further approval is needed, matching the
			// signature that getPDFBytes adds in the same case.
			if(!requiresApproval) {
				SFTechnician approver =  SalesforceManager.getTechnician(info.getApprover());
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
		return 1;
	}
	
	/**
	 * Produces one coefficient per row of the section, in row order. Each FORMULA cell overwrites
	 * the row's value, so the last formula cell wins. A row with no formula cell leaves 0.0. For
	 * example, rows [formula 1.5, formula 2.0] and [text] give {2.0, 0.0}.
	 */
	private double[] getCoefficients() {
		int numOfCoeffs = rows.size();
		double [] coeffs = new double[numOfCoeffs];
		int i = 0;
		for(Row row : rows) {
			Iterator<Cell> cellIterator = row.cellIterator();
			double value = 0;
			while(cellIterator.hasNext()) {
				Cell cell = cellIterator.next();
				switch (cell.getCellTypeEnum()) {
					case FORMULA:
						// getNumericCellValue throws IllegalStateException when the formula's
						// cached result is not numeric; NaN keeps that position filled.
						try {
							value = cell.getNumericCellValue();					
						} catch (IllegalStateException e) {
							value = Double.NaN;
						}
						coeffs[i] = value;
						break;
					default:
					}
			}
			i++;
		}
		return coeffs;
	}


	/**
	 * Rendered once and cached, so requiresApproval only matters on the first call. When no
	 * approval is needed, the approver's signature is stamped onto the rendered bytes.
	 */
	@Override
	public byte[] getPDFBytes(boolean requiresApproval) throws IOException {
		if (pdfBytes == null) {
			CCalXLSToPDFCertificate cert;
			cert = new CCalXLSToPDFCertificate(info);
			cert.renderContent();
			pdfBytes = cert.getBytes();
			if(!requiresApproval) {
				pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes, info.getApprover());				
			}

		}
		// A copy is returned so callers cannot change the cached certificate; a null render yields
		// an empty array.
		return pdfBytes == null ? new byte[0] : pdfBytes.clone();
	}

	@Override
	public String getSerial() {
		return info.getSerialNumber();
	}

	/**
	 * Each pass reads exactly one section, meaning its rows up to the next heading or the end of
	 * the sheet, and dispatches it on currentSection.
	 */
	@Override
	public void parse(Iterator<Row> rowIterator) {
		while(rowIterator.hasNext()) {
			parseSection(rowIterator);
			switch (currentSection) {
			case DATA:
				parseData();
				break;
			case TEMPDATA:
				parseTempData();
				break;
			case BATHDATA:
				parseBathData();
				break;
			case INSTRUMENT:
				parseInstrumentData();
				break;
			case REFERENCE:
				parseReferenceData();
				break;
			case FILE:
				parseFileData();
				break;
			case CELL:
				parseCellData();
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
			case OPERATOR:
				parseOperator();
				break;
			case APPROVER:
				parseApprover();
				break;
			case TYPE:
				parseType();
				break;
			default:
			}
		}
	}

	/**
	 * Single-value sections read only the first cell of the first data row, and only when it is a
	 * formula cell. Its cached string result is lowercased with dots and spaces removed, so "Lab.
	 * Tech" becomes "labtech", the form later passed to SalesforceManager.getTechnician.
	 */
	private void parseApprover() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
		case FORMULA:
			info.setApprover(cell.getStringCellValue().toLowerCase(Locale.ROOT).replace(".", "").replaceAll(" ", ""));
			break;
		default:
		
		}		
	}

	/**
	 * Rows 0 to 4 of the section hold bath name (as text), then voltage ratio, temperature,
	 * salinity and conductivity (as numbers); rows after the fifth are ignored. Each column is one
	 * bath.
	 */
	private void parseBathData() {
		ArrayList<ConductivityCalibrationBathData> list = new ArrayList<ConductivityCalibrationBathData>();
		int rowNumber = 0;
		for (Row row : rows) {
			Iterator<Cell> cellIterator = row.cellIterator();
			while (cellIterator.hasNext()) {
				Cell cell = cellIterator.next();
				
				// The list grows as new columns appear, so cells must start at column 0 with no
				// gaps for the column index to match the list position. For example, columns 0, 1
				// and 2 in the name row produce three baths.
				if (list.isEmpty() || list.size() == cell.getColumnIndex()) {
					// New column, one bath per column
					list.add(new ConductivityCalibrationBathData());
				}

				switch (rowNumber) {
				case 0:
					// Bath name;
					list.get(cell.getColumnIndex()).setBathName(cell.getStringCellValue());
					break;
				case 1:
					// Voltage Ratio;
					list.get(cell.getColumnIndex()).setVoltageRatio(cell.getNumericCellValue());
					break;
				case 2:
					// temperature
					list.get(cell.getColumnIndex()).setTemperature(cell.getNumericCellValue());
					break;
				case 3:
					// Salinity
					list.get(cell.getColumnIndex()).setSalinity(cell.getNumericCellValue());
					break;
				case 4:
					// Conductivity
					list.get(cell.getColumnIndex()).setConductivity(cell.getNumericCellValue());
				}
			}
			rowNumber++;
		}
		info.setBathData(list);
	}

	/**
	 * The formula's numeric result is read as a spreadsheet date and stored as epoch milliseconds.
	 */
	private void parseCalDate() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
		case FORMULA: 
			info.setMeasurementDate(cell.getDateCellValue().getTime());
			break;
		default:
		}		
	}

	/**
	 * The cell constant comes from the formula's numeric result; other cell types leave it unset.
	 */
	private void parseCellData() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
		case FORMULA: 
			info.setCellConstant(cell.getNumericCellValue());
			break;
		default:
		}
		
	}

	/**
	 * Each row is one data point. Formula cells in columns 0 to 4 fill the five arrays at the
	 * row's index. Other columns and non-formula cells are skipped and leave 0.0, and non-numeric
	 * formula results become NaN. All arrays have the section's row count as their length.
	 */
	private void parseData() {
        ConductivityCalibrationData data = new ConductivityCalibrationData();
                
        int numOfCoeffs = rows.size();
        double [] referenceResistance = new double[numOfCoeffs];
        double [] referenceConductivity = new double[numOfCoeffs];
        double [] voltageRatio = new double[numOfCoeffs];
        double [] measuredConductivity = new double[numOfCoeffs];
        double [] calibrationError = new double[numOfCoeffs];
        int i = 0;
        
        for(Row row : rows) {
			Iterator<Cell> cellIterator = row.cellIterator();
			double value = 0;
			while(cellIterator.hasNext()) {
				Cell cell = cellIterator.next();
				switch (cell.getCellTypeEnum()) {
					case FORMULA:
						try {
							value = cell.getNumericCellValue();					
						} catch (IllegalStateException e) {
							value = Double.NaN;
						}
						
						switch (cell.getColumnIndex()) {
						case 0:
							// Reference resistance
							referenceResistance[i] = value;
							break;
						case 1:
							// Calculated conductivity 
							referenceConductivity[i] = value;
							break;
						case 2:
							// Measured voltage ratio
							voltageRatio[i] = value;
							break;
						case 3:
							// Measured Conductivity 
							measuredConductivity[i] = value;
							break;
						case 4:
							// Calibration Error (%)
							calibrationError[i] = value;
						}						

						break;
					default:
					}
			}
			i++;
		}
        data.setReferenceResistance(referenceResistance);
        data.setReferenceConductivity(referenceConductivity);
        data.setVoltageRatio(voltageRatio);
        data.setMeasuredConductivity(measuredConductivity);
        data.setCalibrationError(calibrationError);
        info.setData(data);
	}

	private void parseFileData() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
		case FORMULA: 
			info.setFileName(cell.getStringCellValue());
			break;
		default:
		}
	}

	/**
	 * Strips "#" and splits on single spaces. The first token becomes the marketing name, and the
	 * first later token that parses as an int becomes the serial, kept as text. For example,
	 * "Model #12345 rev" gives name "Model" and serial "12345"; a token beyond int range is
	 * skipped.
	 */
	private void parseInstrumentData() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
		case FORMULA: 
			String [] values = cell.getStringCellValue().replace("#", "").split(" ");
			info.setMarketingName(values[0]);
			// the first numeric token after the name is taken as the serial number
			for (int i = 1; i < values.length; i++) {
				try {
					Integer.parseInt(values[i]);
					info.setSerialNumber(values[i]);
					break;
				} catch (NumberFormatException e) {
				}
			}
			break;
		default:
		}		
	}

	/**
	 * Uses the same date conversion as parseCalDate.
	 */
	private void parseIssueDate() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
		case FORMULA: 
			info.setIssueDate(cell.getDateCellValue().getTime());
			break;
		default:
		}
	}

	private void parseOperator() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
		case FORMULA: 
			info.setOperator(cell.getStringCellValue().toLowerCase(Locale.ROOT).replace(".", "").replaceAll(" ", ""));
			break;
		default:
		}		
	}

	/**
	 * Keeps the text between the first and second colon, including any leading space: "Reference:
	 * Bath A" gives " Bath A".
	 */
	private void parseReferenceData() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch (cell.getCellTypeEnum()) {
		case FORMULA: 
			String [] values = cell.getStringCellValue().split(":");
			info.setReferenceInstruments(values[1]);
			break;
		default:
		}		
	}

	/**
	 * Collects the data rows of one section. The first call skips everything up to the first
	 * heading; later calls start from the heading saved in nextSection. A row is a heading when
	 * its first cell is a string naming a Section. Rows with no cells are dropped, and all other
	 * rows are kept as data. Reading stops after the next heading, which is saved for the
	 * following call, or at the end of the rows.
	 */
	private void parseSection(Iterator<Row> rowIterator) {
		if (nextSection != null) {
			currentSection = nextSection;
		}
		
		
		rows.clear();
		
		
		while(rowIterator.hasNext()) {
			Row row = rowIterator.next();
			Iterator<Cell> cellIterator = row.cellIterator();
			
			if (cellIterator.hasNext()) {
				// Look for section keywords :) 
				Cell cell = cellIterator.next();
				Section section;
				switch(cell.getCellTypeEnum()) {
					case STRING:
						section = Section.getSection(cell.getStringCellValue());
						if (section.equals(Section.UNKNOWN)) {
							rows.add(row);
							break;
						}
						if (currentSection == null) {
							currentSection = section;
							// Discards rows collected before the first heading.
							rows.clear();
						} else {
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
	 * Uses the same row and column scheme as parseData, with four columns: bath temperature,
	 * open-circuit voltage, measured conductivity and residuals.
	 */
	private void parseTempData() {
        ConductivityCalibrationTemperatureCorrectionData data = new ConductivityCalibrationTemperatureCorrectionData();
        
        int numOfCoeffs = rows.size();
        double [] bathTemperature = new double[numOfCoeffs];
        double [] voltageOpenCircuit = new double[numOfCoeffs];
        double [] measuredConductivityInTempBath = new double[numOfCoeffs];
        double [] residualsInTempBath = new double[numOfCoeffs];
        int i = 0;
        
        for(Row row : rows) {
            Iterator<Cell> cellIterator = row.cellIterator();
            double value = 0;
            while(cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                switch (cell.getCellTypeEnum()) {
                    case FORMULA:
                        try {
                            value = cell.getNumericCellValue();                 
                        } catch (IllegalStateException e) {
                            value = Double.NaN;
                        }
                        
                        switch (cell.getColumnIndex()) {
                        case 0:
                            // Bath temperature
                        	bathTemperature[i] = value;
                            break;
                        case 1:
                            // Voltage open circuit
                        	voltageOpenCircuit[i] = value;
                            break;
                        case 2:
                            // Measured Conductivity in Temp bath
                        	measuredConductivityInTempBath[i] = value;
                            break;
                        case 3:
                            // Residuals in temp bath
                        	residualsInTempBath[i] = value;
                        }                       

                        break;
                    default:
                    }
            }
            i++;
        }
        data.setBathTemperature(bathTemperature);
        data.setVoltageOpenCircuit(voltageOpenCircuit);
        data.setMeasuredConductivityInTempBath(measuredConductivityInTempBath);
        data.setResidualsInTempBath(residualsInTempBath);
        info.setTempCorData(data);
	}

	/**
	 * Unlike the other single-value sections, this reads the first cell as a string without
	 * checking its type.
	 */
	private void parseType() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		info.setConductivityType(ConductivityCalibrationCertificateInformation.ConductivityType.getType(cell.getStringCellValue()));	
	}
	
	/**
	 * Headings compare case-insensitively, so "DATA" and "Data" both select DATA.
	 */
	private static enum Section {
		DATA("data"),
		TEMPDATA("tempdata"),
		BATHDATA("bathdata"),
		INSTRUMENT("instrument"),
		REFERENCE("reference"),
		FILE("file"),
		CELL("cell"),
		CALDATE("caldate"),
		ISSUEDATE("issuedate"),
		CORECOEFFS("corecoeffs"),
		CORRECTIONCOEFFS("correctioncoeffs"),
		OPERATOR("operator"),
		APPROVER("approver"),
		TYPE("type"),
		UNKNOWN("");

		private final String heading;
		
		
		/**
		 * Returns UNKNOWN for any text that matches no heading. Empty text also matches UNKNOWN's
		 * empty heading, and parseSection keeps both kinds of row as data.
		 */
		public static Section getSection(String heading) {
			for (Section section : Section.values()) {
				if (section.getHeading().toLowerCase(Locale.ROOT).equals(heading
						.toLowerCase(Locale.ROOT))) {
					return section;
				}
			}
			return Section.UNKNOWN;
		}
		
		Section(String heading) {
			this.heading = heading;
		}

		public String getHeading() {
			return heading;
		}
		
	}	
}
