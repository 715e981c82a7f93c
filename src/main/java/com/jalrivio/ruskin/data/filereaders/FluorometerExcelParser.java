/*
 * Turns the rows of a fluorometer calibration spreadsheet into a calibration certificate and a
 * SFCalibration record. parse calls parseSection over and over. Each call loads one section's body
 * rows into the shared rows list and sets currentSection, and a section-specific method then
 * copies values from those rows into info. getPDFBytes renders the certificate from info and
 * caches the bytes. getCalibration builds the record from info and those bytes, and caches it too.
 * parse must therefore finish before either getter runs, because values parsed afterwards are
 * never reflected in the cached results.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.calibration.FluorometerCalibrationData;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.pdf.certificates.FluorometerCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.FluorometerPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class FluorometerExcelParser implements IExcelParser {
	
	private static final Logger LOG = Logger.getLogger(FluorometerExcelParser.class);

	/**
	 * Filled field by field as sections are parsed; the certificate renderer and getCalibration
	 * both read from it.
	 */
	private final FluorometerCalibrationCertificateInformation info = new FluorometerCalibrationCertificateInformation();
	/**
	 * Cached on the first getPDFBytes call, so the requiresApproval argument of later calls has no
	 * effect.
	 */
	private byte[] pdfBytes;

	/**
	 * Cached like pdfBytes: the first call's requiresApproval decides whether an approver is set.
	 */
	private SFCalibration sfCalibration;
	
	/**
	 * The section whose body is currently in rows; it stays null until the first known heading is
	 * seen.
	 */
	private Section currentSection = null;
	/**
	 * A heading that ended the previous scan; the next parseSection call promotes it to
	 * currentSection.
	 */
	private Section nextSection = null;
	
	/**
	 * Reused for every section: parseSection clears it before collecting the next body.
	 */
	private final ArrayList<Row> rows = new ArrayList<Row>();
	
	public FluorometerExcelParser() {
		
	}
	
	@Override
	public SFCalibration getCalibration(boolean requiresApproval) throws IOException {
		if(sfCalibration != null) {
			return sfCalibration;
		}
		
		sfCalibration = new SFCalibration();
		
		sfCalibration.setCoreCoefficients(info.getCoefficients());
		// getPDFBytes returns a copy, so the record and the cache do not share one array.
		sfCalibration.setCertificateBody(getPDFBytes(requiresApproval));

		// For serial "12345" and channel 2, this yields "12345_Fl_2_" followed by the formatted
		// measurement date and ".pdf".
		String fileName = this.getSerial() + "_Fl_" + this.getChannelIndex() + "_"
				+ TimeUtils.formatInstantForFilename(this.info.getMeasurementDate()) + ".pdf";
		sfCalibration.setCertificateName(fileName);

		// A Salesforce failure is only logged and the record is still returned, possibly without
		// an operator or approver; if the operator lookup fails, the approver lookup is never
		// tried.
		try {
			SFTechnician operator = SalesforceManager.getTechnician(info.getOperator());
			sfCalibration.setOperator(operator.getId());
			
			// An approver is recorded only when no approval is pending, which matches the
			// signature step in getPDFBytes.
			if(!requiresApproval) {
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
	
	protected FluorometerCalibrationCertificateInformation getCalibrationCertificateInformation() {
		return info;
	}

	@Override
	public int getChannelIndex() {
		return info.getChannelIndex();
	}

	/**
	 * Returns one entry per body row. Each FORMULA cell in a row overwrites that row's slot, so
	 * the last one wins. A row with no formula cell keeps 0.0, and a formula with a non-numeric
	 * result gives NaN. Three body rows yield an array of length 3.
	 */
	private double[] getCoefficients() {
		int numOfCoeffs = this.rows.size();
		double[] coeffs = new double[numOfCoeffs];
		int i = 0;
		double value = 0.0;
		for (Row row : this.rows) {
			Iterator<Cell> cellIterator = row.cellIterator();
		    while( cellIterator.hasNext() ) {
	            Cell cell = cellIterator.next();
	            switch(cell.getCellTypeEnum()) {
		             case FORMULA:
		             	try {
							value = cell.getNumericCellValue();
		             	} catch(IllegalStateException e) {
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
		// Rendering happens once; when no approval is required, the approver's signature is
		// stamped onto the rendered bytes before caching.
		if(pdfBytes == null) {
			FluorometerPDFCertificate pdf = FluorometerPDFCertificate.getCertitficate(info);
			pdf.renderContent();

			pdfBytes = pdf.getBytes();
			if(!requiresApproval) {
				pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes, this.info.getApprover());
			}
		}
		// Callers get a copy, so changing the returned array cannot alter the cache.
		return pdfBytes == null ? new byte[0] : pdfBytes.clone();	
	}

	@Override
	public String getSerial() {
		return info.getSerialNumber();
	}
	
	@Override
	public void parse(Iterator<Row> rowIterator) {
		// Each pass consumes one section. If no known heading has been seen, currentSection is
		// null and the switch throws a NullPointerException. A heading on the very last row ends
		// the loop and is never dispatched. Single-row sections read rows.get(0), so they need at
		// least one body row.
		while(rowIterator.hasNext()) {
			parseSection(rowIterator);
			switch(currentSection) {
				case CALDATE:
					parseCalDate();
					break;
				case CHANNEL:
					parseChannelData();
					break;
				case CORECOEFFS:
					this.info.setCoefficients(getCoefficients());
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
				case OPERATOR:
					parseOperator();
					break;
				case APPROVER:
					parseApprover();
					break;
				case SENSOR:
					parseSensorData();
					break;
				case TEMPERATURE:
					parseTemperatureData();
					break;
				default:
					break;
			}
		}
		
	}
	
	/**
	 * Reads only the first cell of the first body row, and only when it is a formula with a string
	 * result.
	 */
	private void parseApprover() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch(cell.getCellTypeEnum()) {
         case FORMULA:
        	 //REMOVE ALL .
        	 String approver = cell.getStringCellValue();
        	 //LOWER CASE AND REMOVE ALL SPACES
        	 String correctApprover = approver.toLowerCase(Locale.ROOT).replace(".", "").replaceAll(" ", "");
        	 // For example, "Ab. Cd" becomes "abcd"; this key is later passed to
        	 // SalesforceManager.getTechnician and to the signature step.
        	 info.setApprover(correctApprover);
        	 break;
		}
		
	}

	/**
	 * The formula result is read as a spreadsheet date and stored as epoch milliseconds; it feeds
	 * the file name and three calibration dates.
	 */
	private void parseCalDate() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch(cell.getCellTypeEnum()) {
         case FORMULA:
        	 Date measurementDate = cell.getDateCellValue();
        	 info.setMeasurementDate(measurementDate.getTime());
        	 break;
		}
		
	}

	/**
	 * Column 0 must evaluate to a number, because reading it as a string throws and falls back to
	 * numeric; 3.0 becomes channel 3. Column 1 must evaluate to a string.
	 */
	private void parseChannelData() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Object value = 0;
		while(cellIterator.hasNext()) {
			Cell cell = cellIterator.next();
			switch(cell.getCellTypeEnum()) {
	         case FORMULA:
	        	try {
					value = cell.getStringCellValue();
	        	} catch(IllegalStateException e) {
	        		value = cell.getNumericCellValue();
	        	}
	        	 switch(cell.getColumnIndex()) {
	        	 	case 0:
	        	 		Double index = (Double) value;
	        	 		this.info.setChannelIndex(index.intValue());
	        	 		break;
	        	 	case 1:
	        	 		this.info.setChannelRanging((String)value);
	        	 		break;
	        	 }
	        	 break;
			}
		}
		
	}

	/**
	 * Fills five parallel arrays, one slot per body row, taking columns 0 to 4 from that row. Here
	 * numeric is tried first, so column 0 must yield a string and columns 1 to 4 numbers, or the
	 * casts throw. Slots for missing cells stay null or 0.0.
	 */
	private void parseData() {
		FluorometerCalibrationData data = new FluorometerCalibrationData();
		int numOfCoeffs = this.rows.size();
		String[] method = new String[numOfCoeffs];
		double[] reference = new double[numOfCoeffs];
		double[] voltageRatio = new double[numOfCoeffs];
		double[] measured =  new double[numOfCoeffs];
		double[] calibrationError =  new double[numOfCoeffs];
		int i = 0;
		Object value = 0;
		for (Row row : this.rows) {
			Iterator<Cell> cellIterator = row.cellIterator();
		    while( cellIterator.hasNext() ) {
	            Cell cell = cellIterator.next();
	            switch(cell.getCellTypeEnum()) {
		             case FORMULA:
		            	 try {
							value = cell.getNumericCellValue();
		            	} catch(IllegalStateException e) {
		            		value = cell.getStringCellValue();
		            	}
						switch(cell.getColumnIndex()) {
			             case 0:
			            	 method[i] = (String) value;
			            	 break;
			             case 1:
			            	 reference[i] = (Double) value;
			            	 break;
			             case 2:
			            	 voltageRatio[i] = (Double) value;
			            	 break;
			             case 3:
			            	 measured[i] = (Double) value;
			            	 break;
			             case 4:
			            	 calibrationError[i] = (Double) value;
		             	}
						break;
		        	}
		    }
	        i++;
		}
		data.setReferenceMethod(method);
		data.setReference(reference);
		data.setMeasured(measured);
		data.setVoltageRatio(voltageRatio);
		data.setCalibrationError(calibrationError);
		this.info.setData(data);
	}

	/**
	 * Column 0 keeps only the first space-separated word. For each model whose search string
	 * occurs in it, a space is inserted after that string, and '#' is then removed, so with search
	 * string S the word "S420#" becomes "S 420". Column 1 is a numeric serial truncated to an
	 * integer, so 12345.0 becomes "12345".
	 */
	private void parseInstrumentData() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Object value = 0;
		while(cellIterator.hasNext()) {
			Cell cell = cellIterator.next();
			switch(cell.getCellTypeEnum()) {
	         case FORMULA:
	        	try {
	        		value = cell.getStringCellValue();
	        	} catch(IllegalStateException e) {
	        		value = cell.getNumericCellValue();
	        	}
	        	 switch(cell.getColumnIndex()) {
	        	 	case 0:
	        	 		String instrumentType = ((String) value).split(" ")[0];
	        	 		for(Model model : Model.values()) {
	        	 			if(instrumentType.contains(model.getSearchString())) {
	        	 				instrumentType = instrumentType.replace(model.getSearchString(), model.getSearchString() + " ");
	        	 			}
	        	 		}
	        	 		this.info.setMarketingName(instrumentType.replace("#", ""));
	        	 		break;
	        	 	case 1:
	        	 		Double serialNumber = (Double) value;
	        	 		this.info.setSerialNumber(Integer.toString(serialNumber.intValue()));
	        	 		break;
					}
	        	 break;
			}
		}
	}

	/**
	 * Read the same way as the calibration date, as epoch milliseconds.
	 */
	private void parseIssueDate() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch(cell.getCellTypeEnum()) {
          case FORMULA:
        	  Date issueDate = cell.getDateCellValue();
        	  info.setIssueDate(issueDate.getTime());
        	  break;
		}
		
	}

	/**
	 * Normalized like the approver; the result is the key used for the technician lookup in
	 * getCalibration.
	 */
	private void parseOperator() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch(cell.getCellTypeEnum()) {
       case FORMULA:
	       	 String operator = cell.getStringCellValue();
	    	 String correctedOperator = operator.toLowerCase(Locale.ROOT).replace(".", "").replaceAll(" ", "");
	    	 info.setOperator(correctedOperator);
	    	 break;
		}
	}

	/**
	 * Collects the body rows of one section into rows and stops on the next heading, which is kept
	 * in nextSection for the following call. On the first call the first heading becomes
	 * currentSection and rows before it are dropped; rows whose first cell is an unknown string go
	 * into the body.
	 */
	private void parseSection(Iterator<Row> rowIterator) {
		// Carries over the heading that stopped the previous call, since that row has already been
		// consumed.
		if(nextSection != null) {
			currentSection = nextSection;
		}
		rows.clear();
		Iterator<Cell> cellIterator;
		Row row;
		Section section;
		while(rowIterator.hasNext()) {
			row = rowIterator.next();
			cellIterator = row.cellIterator();
			// Rows without any cell are skipped and go into no section.
			if(cellIterator.hasNext()) {
				Cell firstCell = cellIterator.next();
				switch(firstCell.getCellTypeEnum()) {
					case STRING:
						section = Section.getSection(firstCell.getStringCellValue());
						// Matching is case-insensitive, so "CoreCoeffs" selects CORECOEFFS.
						if(section.equals(Section.UNKNOWN)) {
							rows.add(row);
						} else {
							if(currentSection == null) {
								currentSection = section;
								// Drops any rows collected before the first heading.
								rows.clear();
							} else {
								nextSection = section;
								// The heading row is consumed but not stored; rows keeps only the
								// body of currentSection.
								return;
							}
						}
						break;
					// Numeric, formula and blank first cells always count as body rows, which is
					// how value rows are recognised.
					default:
						rows.add(row);
				}
					
			}
		}
	}
	
	private void parseSensorData() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Object value = 0;
		while(cellIterator.hasNext()) {
			Cell cell = cellIterator.next();
			switch(cell.getCellTypeEnum()) {
	         case FORMULA:
	        	try {
					value = cell.getStringCellValue();
	        	} catch(IllegalStateException e) {
	        		value = cell.getNumericCellValue();
	        	}
	        	 switch(cell.getColumnIndex()) {
	        	 	case 0:
	        	 		this.info.setSensor((String) value);
	        	 		break;
	        	 	case 1:
	        	 		if(value instanceof Number) {
	        	 			value = Integer.toString(((Double)value).intValue());
	        	 		}
	        	 		this.info.setSensorSerial(value.toString());
	        	 		break;
	        	 }
	        	 break;
			}
		}
	}
	
	private void parseTemperatureData() {
		Iterator<Cell> cellIterator = rows.get(0).cellIterator();
		Cell cell = cellIterator.next();
		switch(cell.getCellTypeEnum()) {
         case FORMULA:
        	 this.info.setTemperature(cell.getNumericCellValue());
        	 break;
		}
		
	}
	
	/**
	 * Headings recognised in the first cell of a row; UNKNOWN marks text that is not a heading.
	 */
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
		
		/**
		 * Linear scan in declaration order; the first case-insensitive match wins, and UNKNOWN is
		 * returned otherwise.
		 */
		public static Section getSection(String heading) {
			for(Section section : Section.values()) {
				if(section.getHeading().toLowerCase(Locale.ROOT).equals(heading.toLowerCase(Locale.ROOT))) {
					return section;
				}
			}
			return Section.UNKNOWN;
		}
		
		private final String heading;
		
		private Section(String heading) {
			this.heading = heading;
		}
		
		public String getHeading() {
			return heading;
		}
	}

}
