/*
 * Opens an Excel calibration workbook and picks a parser from the calibration type named in the
 * first cell of its Ruskin sheet. The remaining rows are then handed to that parser. readData must
 * run before getCalibration, getChannelIndex or getSerial, because those only delegate to the
 * parser that readData creates, and the field is null until then. The file extension alone decides
 * between the .xls and .xlsx workbook classes, and IO failures surface as RBRFileException.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.calibration.CalibrationType;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelFileReader {

	private static final Logger LOG = Logger.getLogger(ExcelFileReader.class);

	private final File file;
	/**
	 * This is set only by parse, once the header cell has matched a calibration type.
	 */
	private IExcelParser parser;

	public ExcelFileReader(File file) throws IOException {
		this.file = file;
	}

	public SFCalibration getCalibration(boolean requiresApproval) throws IOException {
		return parser.getCalibration(requiresApproval);
	}

	public int getChannelIndex() {
		return parser.getChannelIndex();
	}

	public String getSerial() {
		return parser.getSerial();
	}

	/**
	 * Extensions that map to neither XLS nor XLSX are rejected before the file is opened.
	 */
	public void readData() throws RBRFileException {
		String extension = FileUtilities.getFileExtension(file.getName());

		try {
			switch (RBRFileTypeID.get(extension)) {
				case XLS:
					readHSSFData();
					break;
				case XLSX:
					readXSSFData();
					break;
				default:
					throw new RBRFileException("File is of the incorrect type. Must be either xls or xlsx");
			}
		} catch (IOException ex) {
			// Only the message of the IOException is carried over into the RBRFileException.
			throw new RBRFileException(ex.getMessage());
		}
	}

	/**
	 * The iterator is shared with the chosen parser: the header row is consumed here, so the
	 * parser starts at the second row. An empty sheet, or a first row with no cells, returns
	 * without choosing a parser.
	 */
	private void parse(Iterator<Row> rowIterator) throws RBRFileException {
		if (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			Iterator<Cell> cellIterator = row.cellIterator();
			if (cellIterator.hasNext()) {
				Cell cell = cellIterator.next();
				// If that first cell is not a string no parser can be chosen, so the file is
				// rejected.
				if (cell.getCellTypeEnum().equals(CellType.STRING)) {

					switch (CalibrationType.getType(cell.getStringCellValue())) {
						case CONDUCTIVITY:
							parser = new ConductivityExcelParser();
							break;
						case CRUDE_OIL:
							parser = new CrudeOilExcelParser();
							break;
						case TURBIDITY:
							parser = new TurbidityExcelParser();
							break;
						case PH:
							parser = new PHExcelParser();
							break;
						case ORP:
							parser = new ORPExcelParser();
							break;
						case FLUOROMETER:
							parser = new FluorometerExcelParser();
							break;
						case DO:
							parser = new DissolvedOxygenExcelParser();
							break;
						case PAR_LICOR:
							parser = new PARLicorExcelParser();
							break;
						case PAR_BIOSPHERICAL:
							parser = new PARBiosphericalExcelParser();
							break;
						case RINKO:
							parser = new DissolvedOxygenRinkoExcelParser();
							break;
						case TRANSMITTANCE:
							parser = new TransmissometerExcelParser();
							break;
						default:
							// Any type without a case here is reported using the cell's own text.
							String message = cell.getStringCellValue() + " is not supported";
							LOG.error(message);
							throw new RBRFileException(message);
					}
				} else {
					String message = "First cell must name the calibration type";
					LOG.error(message);
					throw new RBRFileException(message);
				}
				parser.parse(rowIterator);
			}
		}
	}

	private void readHSSFData() throws RBRFileException, FileNotFoundException, IOException {
		// The workbook is closed as soon as parse returns or throws.
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(file))) {
			// Only the sheet named Ruskin is read; other sheets in the workbook are ignored.
			HSSFSheet sheet = wb.getSheet("Ruskin");
			if (sheet == null) {
				throw new RBRFileException("Missing sheet named 'Ruskin'");
			} else {
				parse(sheet.iterator());
			}
		}
	}

	private void readXSSFData() throws RBRFileException, FileNotFoundException, IOException {

		// Same steps as readHSSFData, using the XSSF classes for the .xlsx format.
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
			XSSFSheet sheet = wb.getSheet("Ruskin");
			if (sheet == null) {
				throw new RBRFileException("Missing sheet named 'Ruskin'");
			} else {
				parse(sheet.iterator());
			}
		}
	}

}
