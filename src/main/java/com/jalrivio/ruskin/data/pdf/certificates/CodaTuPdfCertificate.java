package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.TridenteTurbidityCalibrationData;
import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsWithIdTable;

import java.io.IOException;

/** Handles the generation of generic turbidity calibration sheet PDF files */
public class CodaTuPdfCertificate extends TurbidityPDFCertificate {

	/** Turbidity calibration sheet information */
	protected final Stm32TurbidityCalibrationCertificateInformation calibrationInfo;

	/**
	 * Sole constructor.
	 * 
	 * @param calibration Turbidity calibration sheet information
	 */
	protected CodaTuPdfCertificate(Stm32TurbidityCalibrationCertificateInformation calibration) {
		// The specific sheet type is kept so that getData returns the
		// TridenteTurbidityCalibrationData type.
		super(calibration);
		calibrationInfo = calibration;
	}

	/**
	 * Return a turbidity certificate for the instrument calibrated.
	 * 
	 * @param calibSheet - the calibration sheet with the calibration results.
	 * @return CodaTuPdfCertificate
	 * @throws IOException
	 */
	public static CodaTuPdfCertificate getCertificate(Stm32TurbidityCalibrationCertificateInformation calibSheet) throws IOException {
		var certi = new CodaTuPdfCertificate(calibSheet);
		certi.buildCertificate();
		return certi;
	}

	@Override
	protected PdfTable createCoreDataTable() {
		// These column widths must stay in the same order as the headings from
		// getCoreDataHeadings.
		float[] colsWidth = { 1.5f, 1f, 1.0f, 1.0f, 1.2f };
		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(0);

		// Insert headings for each column
		for (String heading : getCoreDataHeadings()) {
			PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_10_BOLD);
			PdfTableCell title = new PdfTableCell(columnTitle);
			title.setHorizontalAlignment(2);
			title.setVerticalAlignment(2);
			title.setPaddingBottom(5);
			table.addCell(title);
		}

		TridenteTurbidityCalibrationData data = calibrationInfo.getData();
		// The row count comes from the reference turbidity array; the voltage ratio and measured
		// arrays must be at least that long.
		for (int rowNum = 0; rowNum < data.getReferenceTurbidity().length; ++rowNum) {
			String dataString;
			for (int columnNum = 0; columnNum < colsWidth.length; ++columnNum) {
				switch (columnNum) {
				case 1:
					dataString = String.format("%.3f", data.getReferenceTurbidity()[rowNum]);
					break;
				case 2:
					dataString = String.format("%.7f", data.getVoltageRatio()[rowNum]);
					break;
				case 3:
					dataString = String.format("%.3f", data.getMeasured()[rowNum]);
					break;
				case 4:
					dataString = String.format("%.3f", getCalibrationError(data.getMeasured()[rowNum], 3, data.getReferenceTurbidity()[rowNum], 3, 3));
					break;
				default:
					// Column 0 uses the default branch, which gives the reference label text.
					dataString = getReferenceType(data, rowNum);
					break;
				}

				PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8));
				cell.setHorizontalAlignment(2);
				cell.setVerticalAlignment(1);
				table.addCell(cell);
			}
		}
		// One full-width row after the data rows shows the calibration temperature to one decimal
		// place.
		PdfParagraph paragraph = new PdfParagraph("\nTemperature: " + String.format("%.1f", getCalibrationInformation().getTemperature()) + " \u00b0C", TABLE_VALUE_SMALL_TEXT_8);
		PdfTableCell cell = new PdfTableCell(paragraph);
		cell.setHorizontalAlignment(2);
		cell.setVerticalAlignment(1);
		// The colspan equals the number of columns, so this cell fills exactly one row.
		cell.setColspan(colsWidth.length);
		table.addCell(cell);
		
		return table;
	}

	@Override
	protected PdfContent getFootnotes() {
		return new PdfParagraph("\u00B9 A black tape is applied to block the detector; the resulting turbidity reading is a negative value compared to the optical scattering of pure water.", TABLE_VALUE_SMALL_TEXT_8);
	}

	@Override
	protected PdfParagraph getCalibrationInfo() {
		var calibrationParagraph = new PdfParagraph(HELVETICA_12_BOLD);

		// The 60 is the spacing after the combined data and coefficients table.
		calibrationParagraph.add(createResultsTable(60));
		return calibrationParagraph;
	}

	@Override
	protected String[] getCoreDataHeadings() {
		/* Create column headings for CORE calibration data. */
		return new String[] { "Reference",
				String.format("Reference%nValue (%s)", getUnits()), 
				"Voltage\nRatio, Vr",
				String.format("Measured%n(%s)", getUnits()),
				String.format("Calibration%nError (%s)",getUnits()) };
	}

	/**
	 * Find and format the proper data for a certain column.
	 * <p>
	 * The method will switch to the proper column to return the correct string
	 * value for that column.
	 * 
	 * @param data      Current calibration data information
	 * @param columnNum Column of the desired data point
	 * @param rowNum    Row of the desired data point
	 * @return Formatted value for the requested cell
	 */
	@Override
	protected String getDataStringForColumn(TurbidityCalibrationData data, int columnNum, int rowNum) {
		// Only columns 1 and 2 are formatted here; any other column number, including 0, returns
		// the reference label.
		String s;
		switch (columnNum) {
		case 1:
			s = String.format("%.1f", data.getReferenceTurbidity()[rowNum]);
			break;
		case 2:
			s = String.format("%.7f", data.getVoltageRatio()[rowNum]);
			break;
	
		default:
			s = getReferenceType(data, rowNum);
			break;
		}
		return s;
	}

	/**
	 * Determines the path to the equation PDF file. Users can adjust the path if
	 * desired.
	 * 
	 * @return The path to the desired equation PDF file
	 */
	@Override
	protected String getEquationImagePath() {
		// More than two coefficients selects the cubic equation image; otherwise the linear one is
		// used.
		return (getCalibrationInformation().getCoefficients().length > 2 ? "icons/factory/certificate/Tu_FTU_Cubic_Equation.pdf" : "icons/factory/certificate/Tu_FTU_Linear_Equation.pdf");
	}

	/**
	 * Load the equation PDF for this certificate.
	 *
	 * @throws IOException If desired file does not exist
	 * @return Content holding the equation
	 */
	@Override
	protected PdfContent getEquations() throws IOException {
		return getEquation(getEquationImagePath(), 0.05F);
	}

	@Override
	protected String getFileName() {
		// Returns empty, which makes the parent's date table leave out the file name row, if it
		// checks the same way the chlorophyll certificate does.
		return "";
	}

	@Override
	protected PdfParagraph getInstrumentInfo() {
		PdfParagraph paragraph = new PdfParagraph();
		addLoggerInformation(paragraph);
		addReferenceStandardEquipmentInformation(paragraph);
		return paragraph;
	}

	@Override
	protected String getInstrumentInfoString() {
		StringBuilder builder = new StringBuilder(super.getInstrumentInfoString());
		builder.append("\n");
		TridenteTurbidityCalibrationData data = calibrationInfo.getData();
		// The lower end of the range comes from getMinimumCalibrationRange, so subclasses can
		// change it without overriding this method.
		builder.append("Calibrated range: ").append(getMinimumCalibrationRange()).append("-").append(String.valueOf(data.getToleranceValue())).append(getUnits()).append("\n");
		// The tolerance percent is a fraction; for example, 0.02 with a tolerance value of 1000
		// prints "2.0% FS (20.0 …)".
		builder.append(String.format("Initial accuracy: %.1f%% FS (%.1f %s)", data.getTolerancePercent() * 100.0, data.getTolerancePercent() * data.getToleranceValue(), getUnits()));
		return builder.toString();
	}

	/**
	 * Return the minimum calibration range to use for this instrument.
	 * 
	 * @return String representation of the minimum calibration range
	 */
	protected String getMinimumCalibrationRange() {
		return "0";
	}

	private void addLoggerInformation(PdfParagraph paragraph) {
		PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_10_BOLD, 1, 0);
		paragraph.add(loggerInfoParagraph);
	}

	private void addReferenceStandardEquipmentInformation(PdfParagraph paragraph) {
		PdfParagraph referenceParagraph = new PdfParagraph("", null, 1, 0);
		referenceParagraph.setIndentationLeft(10);
		ReferenceStandardsAndMaterialsWithIdTable table = new ReferenceStandardsAndMaterialsWithIdTable();
		table.add(ReferenceStandardEquipment.RBR_FORMAZIN_4000FTU, getCalibrationInformation().getReferenceEquipment());
		referenceParagraph.add(table);
		paragraph.add(referenceParagraph);
	}

	/**
	 * Create the coefficients table for the turbidity file.
	 * 
	 * @return Fully formatted coefficients table
	 */
	private PdfTable createCoefficientsTable() {
		float[] colsWidth = { 1, 1 };
		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(2);
		/* Coefficients table heading */
		PdfParagraph tableHeading1 = new PdfParagraph("Coefficients", HELVETICA_10_BOLD);
		PdfTableCell title1 = new PdfTableCell(tableHeading1);
		title1.setHorizontalAlignment(2);
		title1.setVerticalAlignment(0);
		title1.setPaddingBottom(5);
		title1.setColspan(2);
		table.addCell(title1);

		// The coefficients are listed using the prefix "C".
		addCoefficients(table, "C", calibrationInfo.getCoefficients());

		return table;
	}

	/**
	 * The main calibration table displays the calibration results and the
	 * coefficients.
	 * 
	 * @return The fully formatted calibration data table.
	 */
	private PdfTable createResultsTable(int spacingAfter) {
		// A 3:1 split puts the data table on the left and the coefficients on the right.
		float[] colsWidth = { 3f, 1f }; // CORE, coefficients tables
		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(1);

		PdfTableCell leftColumn = new PdfTableCell();
		leftColumn.addElement(createCoreDataTable());
		table.addCell(leftColumn);

		PdfTableCell rightColumn = new PdfTableCell();
		rightColumn.addElement(createCoefficientsTable());
		table.addCell(rightColumn);
		
		table.setSpacingAfter(spacingAfter);
		return table;
	}

	/**
	 * Return a string explaining which reference measurement was used for the
	 * current row.
	 * <p>
	 * The default method uses a different string for the zero row(s), but can be
	 * overriden for other lookups.
	 * 
	 * @param data   Current calibration data information
	 * @param rowNum Current row number
	 * @return String explaining which reference measurement was used
	 */
	protected String getReferenceType(TurbidityCalibrationData data, int rowNum) {
		// For NTU the label comes from the data's own reference type array, which must cover every
		// row; for other units, row 0 is the black cover row marked with the footnote symbol.
		if (getUnits().equals("NTU")) {
			return data.getReferenceType()[rowNum];
		} else {
			return (rowNum == 0) ? "Black cover\u00b9" : "Formazin solution";
		}
	}

	/**
	 * Return the calibration units to use in the certificate.
	 * 
	 * @return Turbidity units
	 */
	protected String getUnits() {
		return calibrationInfo.getUnits();
	}
}
