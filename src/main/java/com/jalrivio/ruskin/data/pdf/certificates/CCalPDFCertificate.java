/*
 * Renders a portrait conductivity calibration certificate from one
 * ConductivityCalibrationInformation. Construction appends the measurement unit to the column
 * headings and plot axis labels: uS/cm for freshwater, mS/cm otherwise. getCertificate then calls
 * buildCertificate. The overridden hooks return the pieces: getCalibrationInfo nests the
 * resistor-loop and salinity-bath tables beside the coefficients table. getPlots adds the
 * description, a residual-versus-conductivity plot and, when correction is required, a
 * residual-versus-temperature plot, while getEquations picks an equation graphic by equation name.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ResistorLoopInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.SalinityBathInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.TemperatureCorrectionInformation;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CCalPDFCertificate extends PortraitPdfCertificate {

	private static final String TITLE_TEXT = "Conductivity Calibration Certificate";
	
	private final static String CELL_CONSTANT_LABEL = "Cell Constant @T15S35 = ";
	
	private final static String CELL_CONSTANTS_UNIT_LABEL = " 1/cm";
	
	private final static String REFERENCE_LABEL = "References: ";
	
	/**
	 * Marketing names longer than this many characters are broken over two lines by
	 * formatMarketingNameAndSerial.
	 */
	private static final int MAX_NAME_LINE_LENGTH = 60;

	private static final String TABLE_TITLE = "Coefficients";
	
	private static final String FRESHWATER_UNITS = "uS/cm";
	
	private final static String MARINE_UNITS = "mS/cm";
		
	private static final String PLOT_TITLE = "Calibration error vs. Conductivity";

	private static final String TEMP_CORRECTION_PLOT_TITLE = "Calibration error vs. Temperature";
	
	private static final String TEMP_CORRECTION_PLOT_X_AXIS_LABEL = "Temperature (°C)";
	
	/**
	 * Kept per instance rather than static because the constructor appends units to entries 1, 3
	 * and 4 in place; those entries end in a newline so the unit lands on its own line, e.g.
	 * "Reference\nConductivity\n(mS/cm)".
	 */
	private final String[] coreDataHeadings = { "Reference\nResistance\n(ohm)",
												"Reference\nConductivity\n",
												"Voltage\nRatio, V\n",
												"Measured\nConductivity\n",
												"Calibration\nError\n"};
	
	private final String[] bathDataHeadings = { "Bath\n ",
			 									"Voltage\nRatio\n",
					 							"Temperature\n(ITS-90)",
												"Salinity\n(PSS-78)",
												"Conductivity\n"};

	/**
	 * Non-final so setupHeadingsWithCorrectUnits can append the unit, giving e.g. "Conductivity
	 * (uS/cm)"; the Y label gets the same unit.
	 */
	private String plotXAxisLabel = "Conductivity ";
	
	private String plotYAxisLabel = "Error ";
	
	protected final ConductivityCalibrationInformation calibrationInfo;
	private final String filename;
	private final String loggerSerialNumber;
	private final long measurementDate; 
	private long issueDate;
	private final boolean isFreshWaterConductivity;
	
	/**
	 * Construction alone leaves the document unbuilt, so this calls buildCertificate before
	 * returning, and any IOException from building propagates to the caller.
	 */
	public static CCalPDFCertificate getCertificate(final ConductivityCalibrationInformation calibrationInfo,
													final String filename, 
													final String loggerSerialNumber, 
													final long measurementDate,
													final long issueDate,
													final boolean isFreshWaterConductivity) throws IOException {
		final CCalPDFCertificate certificate = new CCalPDFCertificate(calibrationInfo, filename, loggerSerialNumber, measurementDate, issueDate, isFreshWaterConductivity);
		certificate.buildCertificate();
		return certificate;
	}
	
	public CCalPDFCertificate(final ConductivityCalibrationInformation calibrationInfo, final String filename, final String loggerSerialNumber, final long measurementDate, final long issueDate, final boolean isFreshWaterConductivity) {
		this.calibrationInfo = calibrationInfo;
		this.filename = filename;
		this.loggerSerialNumber = loggerSerialNumber;
		this.measurementDate = measurementDate;
		this.issueDate = issueDate;
		this.isFreshWaterConductivity = isFreshWaterConductivity;
		// Must run after isFreshWaterConductivity is assigned, because getUnits reads it; called
		// earlier, the field would still be false and every heading would show mS/cm.
		setupHeadingsWithCorrectUnits();
	}

	@Override
	protected PdfContent getEquations() throws IOException {
		final PdfTable table = new PdfTable(1);
		table.setSpacingAfter(20);
		final PdfContent equation;
		switch (calibrationInfo.getCalibration().getEquation()) {
		case "corr_cond1":
			equation = getEquation("icons/factory/certificate/corr_cond1.pdf", 0.3f);
			break;
		case "corr_cond2":
			equation = getEquation("icons/factory/certificate/corr_cond2.pdf", 0.3f);
			break;
		case "corr_cond3":
			equation = getEquation("icons/factory/certificate/corr_cond3.pdf", 0.3f);
			break;
		case "corr_cond4":
			equation = getEquation("icons/factory/certificate/corr_cond4.pdf", 0.25f);
			break;
		case "corr_cond":
			equation = getEquation("icons/factory/certificate/corr_cond.pdf", 0.3f);
			break;
		case "lin":
			equation = null;
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + calibrationInfo.getCalibration().getEquation());
		}
		if(equation == null) {
			return null;
		}
		final PdfTableCell cell = new PdfTableCell(equation, 1, 1);
		table.addCell(cell);
		return table;
	}

	/**
	 * Appends one row, choosing each column's value by index: bath name, then voltage ratio (7
	 * decimals), temperature (5), salinity (4) and conductivity (4). The font switches at column 1
	 * and stays switched for the rest of the row.
	 */
	private void addSalinityBathToTable(final SalinityBathInformation data, final PdfTable table) {
		PdfFont font = COEFFICIENT_SMALL_TEXT;
		for(int i = 0; i < table.getNumberOfColumns(); i++) {
			final String dataString;
			if(i == 0) {
				dataString = data.getBathName();
			} else if(i == 1) {
				font = TABLE_VALUE_SMALL_TEXT_8;
				dataString = String.format("%.7f", data.getMeasuredVoltageRatio());
			} else if(i == 2) {
				dataString = String.format("%.5f", data.getBathTemperature());
			} else if(i == 3) {
				dataString = String.format("%.4f", data.getReferenceSalinity());
			} else if(i == 4) {
				dataString = String.format("%.4f", data.getReferenceConductivity());
			} else {
				dataString = "";
			}
			table.addCell(new PdfTableCell(new PdfParagraph(dataString, font), 2, 1));
		}
	}
	
	private PdfTable createBathDataTable() {
		final float colsWidth[] = { 1F, 1F, 1F, 1F, 1F}; 
		final PdfTable table = new PdfTable(colsWidth, Border.NONE);
		table.setSpacingAfter(10);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(1);
		for(final String heading : bathDataHeadings) {
    		final PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_8_BOLD);
    		final PdfTableCell title = new PdfTableCell(columnTitle, 2, 2);
    		title.setPaddingBottom(2f);
    		table.addCell(title);
		}
		addSalinityBathToTable(calibrationInfo.getSalinityBathT15(), table);
		addSalinityBathToTable(calibrationInfo.getSalinityBathT25(), table);
		
		final PdfParagraph paragraph = new PdfParagraph(
				CELL_CONSTANT_LABEL + String.format("%.5f", calibrationInfo.getCellConstant()) + CELL_CONSTANTS_UNIT_LABEL,
				TABLE_VALUE_SMALL_TEXT_8);
		final PdfTableCell cell = new PdfTableCell(paragraph, 1, 1);
		cell.setColspan(colsWidth.length);
		table.addCell(cell);
		
		table.setSpacingAfter(40);
		return table;
	}
	
	/**
	 * Two columns at a 1:2 width ratio: a title spanning both, then the core coefficients, then
	 * the correction coefficients under the prefix coefficientPrefix gives for the CORRECTION
	 * group. The Saildrone subclass overrides this to append rows.
	 */
	protected PdfTable createCoefficientsTable() {
		final float colsWidth[] = { 1, 2 };
		final PdfTable table = new PdfTable(colsWidth, Border.NONE);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(2);
		
		final PdfParagraph tableHeading1 = new PdfParagraph(TABLE_TITLE, HELVETICA_10_BOLD);
		final PdfTableCell title1 = new PdfTableCell(tableHeading1, Border.NONE);
		title1.setHorizontalAlignment(2);
		title1.setVerticalAlignment(2);
		title1.setPaddingBottom(5f);
		title1.setColspan(2);
		table.addCell(title1);

		addCoreCoefficients(table, calibrationInfo.getCalibration());
		addCoefficients(table, coefficientPrefix(calibrationInfo.getCalibration(), CoefficientGroup.CORRECTION), calibrationInfo.getCalibration().getCorrectionCoefficients());
		return table;
	}
	
	/**
	 * Five columns matching coreDataHeadings, then one row per enabled linearity plateau:
	 * reference resistance, reference conductivity, voltage ratio (6 decimals), calculated
	 * conductivity and its calibration error against the reference.
	 */
	private PdfTable createCoreDataTable() {
		final PdfTable table = new PdfTable(5);
		table.setSpacingAfter(10);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(1);
		for(final String heading : coreDataHeadings) {
    		final PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_8_BOLD);
    		final PdfTableCell title = new PdfTableCell(columnTitle);
    		title.setHorizontalAlignment(2);
			title.setVerticalAlignment(2);
			title.setPaddingBottom(5f);
			table.addCell(title);
		}
		for(final ResistorLoopInformation linearity : calibrationInfo.getEnabledLinearityPlateaus()) {
			// an unset (maximum) resistance marks an open loop
			if(linearity.getReferenceResistance() == Double.MAX_VALUE || linearity.getReferenceResistance() == Float.MAX_VALUE) {
				table.addCell(getResidulTableDataCell("open"));
			} else {
				table.addCell(getResidulTableDataCell(String.format("%.4f", linearity.getReferenceResistance())));
			}
			table.addCell(getResidulTableDataCell(String.format("%.4f", linearity.getReferenceConductivity())));
			table.addCell(getResidulTableDataCell(String.format("%.6f", linearity.getMeasuredVoltageRatio())));
			table.addCell(getResidulTableDataCell(String.format("%.4f", linearity.getCalculatedConductivity())));
			table.addCell(getResidulTableDataCell(String.format("%.4f", getCalibrationError(linearity.getCalculatedConductivity(), 4, linearity.getReferenceConductivity(), 4, 4))));
		}
		return table;
	}
	
	/**
	 * Plots each enabled plateau's residual against its reference conductivity, in plateau order.
	 * The fixed vertical range is 3.0 for uS/cm and 0.003 for mS/cm, the same span of 3 uS/cm in
	 * either unit.
	 */
	private PdfPlot createCoreResidualPlot() {
		final int width = 500;
		final int height = getPlotHeight();
		final double verticalRange = this.isFreshWaterConductivity ? 3.0 : 0.003;
		final int dataLength = calibrationInfo.getEnabledLinearityPlateaus().length;
		final double[] xValues = new double[dataLength];
		final double[] yValues = new double[dataLength];
		int pointIndex = 0;
		for(final ResistorLoopInformation linearity : calibrationInfo.getEnabledLinearityPlateaus()) {
			xValues[pointIndex] = linearity.getReferenceConductivity();
			yValues[pointIndex] = linearity.getResiduals();
			pointIndex++;
		}
		
		return PdfPlot.getPlot(xValues, yValues, PLOT_TITLE, plotXAxisLabel, plotYAxisLabel, width, height, verticalRange);
	}

	/**
	 * Lays out a 3:1 row: the left cell stacks the core data table above the bath table, and the
	 * right cell holds the coefficients table.
	 */
	private PdfTable createResultsTable() {
		final float colsWidth[] = { 3, 1 };
		final PdfTable table = new PdfTable(colsWidth, Border.NONE);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(1);

		final PdfTableCell leftColumn = new PdfTableCell(Border.NONE);
		leftColumn.addElement(createCoreDataTable());
		leftColumn.addElement(createBathDataTable());
		table.addCell(leftColumn);
		
		final PdfTableCell rightColumn = new PdfTableCell(Border.NONE);
		rightColumn.addElement(createCoefficientsTable());
		table.addCell(rightColumn);
		return table;
	}

	/**
	 * Plots each temperature calibration point's residual against bath temperature, at the same
	 * width and height as the conductivity plot; the vertical range comes from
	 * getVerticalRangeOfTemperaturePlot.
	 */
	private PdfPlot createTemperatureResidualPlot() {
		final int dataLength = calibrationInfo.getTemperatureCalibrationPoints().length;
		final double[] xValues = new double[dataLength];
		final double[] yValues = new double[dataLength];
		int pointIndex = 0;
		for(final TemperatureCorrectionInformation point : calibrationInfo.getTemperatureCalibrationPoints()) {
			xValues[pointIndex] = point.getBathTemperature();
			yValues[pointIndex] = point.getResidual();
			pointIndex++;
		}
		return PdfPlot.getPlot(xValues, yValues, TEMP_CORRECTION_PLOT_TITLE, TEMP_CORRECTION_PLOT_X_AXIS_LABEL, plotYAxisLabel, 500, getPlotHeight(), getVerticalRangeOfTemperaturePlot());
	}
	
	/**
	 * Builds every data cell of the core table; with an extended linearity range, top and bottom
	 * padding drop to 0.5, which shortens each row of the longer table.
	 */
	private PdfTableCell getResidulTableDataCell(final String data) {
		final PdfTableCell cell = new PdfTableCell(new PdfParagraph(data, TABLE_VALUE_SMALL_TEXT_8));
		cell.setHorizontalAlignment(2);
		cell.setVerticalAlignment(1);
		if(calibrationInfo.hasExtendedLinearityRange()) {
			cell.setPaddingTop(0.5f);
			cell.setPaddingBottom(0.5f);
		}
		return cell;
	}
	
	/**
	 * Names up to 60 characters give "name\ns/n: X". Longer names break after the last comma at or
	 * before index 60, else at the last space, else at 60, and the remainder shares line two with
	 * the serial, four spaces apart. For a 70-character name with a comma at index 40, characters
	 * 0 to 40, comma included, form line one.
	 */
	private String formatMarketingNameAndSerial() {
		String marketingName = calibrationInfo.getMarketingName();
		String serial = "s/n: " + loggerSerialNumber;
		if(marketingName.length() <= MAX_NAME_LINE_LENGTH) {
			return marketingName + "\n" + serial;
		}
		// split long names after the last comma, else at the last space, else hard at the limit
		int splitIndex = marketingName.lastIndexOf(',', MAX_NAME_LINE_LENGTH) + 1;
		// lastIndexOf returns -1 when no comma exists, which the +1 turns into 0, so zero means
		// not found; a space at index 0 likewise falls through to the hard split.
		if(splitIndex <= 0) {
			splitIndex = marketingName.lastIndexOf(' ', MAX_NAME_LINE_LENGTH);
		}
		if(splitIndex <= 0) {
			splitIndex = MAX_NAME_LINE_LENGTH;
		}
		return marketingName.substring(0,  splitIndex).trim() + "\n" + marketingName.substring(splitIndex).trim() + "    " + serial;
	}
	
	@Override
	public byte[] getBytes() throws IOException {
		return super.getBytes();
	}
	
	@Override
	protected String getCalibrationID() {
		return null;
	}

	/**
	 * Wraps the results table in a one-column table at 90% width inside an 8pt paragraph.
	 */
	@Override
	protected PdfParagraph getCalibrationInfo() {
		final PdfTable table = new PdfTable(1);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(1);
		table.addCell(createResultsTable());
		table.setSpacingAfter(10);
		final PdfParagraph paragraph = new PdfParagraph(HELVETICA_8_NORMAL);
		paragraph.add(table);
		return paragraph;
	}

	@Override
	protected PdfParagraph getPlots() {
		final PdfParagraph paragraph = new PdfParagraph(HELVETICA_8_NORMAL);
		paragraph.setAlignment(1);
		paragraph.add(getDescription());
		paragraph.add(createCoreResidualPlot());
		if(calibrationInfo.getCalibration().isCorrectionRequired()) {
			paragraph.add(createTemperatureResidualPlot());
		}
		return paragraph;
	}
	
	protected PdfParagraph getDescription() {
		final PdfParagraph description = new PdfParagraph(calibrationInfo.getDescription(), HELVETICA_8_NORMAL);
		description.setIndentationLeft(40f);
		return description;
	}

	@Override
	protected String getFileName() {
		return filename;
	}

	@Override
	protected PdfParagraph getInstrumentInfo() {
		final String loggerInfo = getInstrumentInfoString();
		return new PdfParagraph(loggerInfo, HELVETICA_10_BOLD, 1, 10f);
	}

	/**
	 * Yields the two-line name and serial block, a platform line separator, then "References: "
	 * followed by the reference instruments.
	 */
	@Override
	protected String getInstrumentInfoString() {
		return String.format("%s%n%s%s", formatMarketingNameAndSerial(),
										 REFERENCE_LABEL, 
										 calibrationInfo.getReferenceInstruments());
	}

	@Override
	protected long getMeasurementDate() {
		return measurementDate;
	}

	@Override
	protected long getIssueDate() {
		return issueDate;
	}

	@Override
	protected String getMetadataTitle() {
		return loggerSerialNumber + " conductiity calibration";
	}

	@Override
	public String getOperator() {
		return RuntimeOptions.getOperator();
	}

	
	/**
	 * 140 when the temperature plot is also drawn, otherwise 250 for the single conductivity plot.
	 */
	protected int getPlotHeight() {
		return calibrationInfo.getCalibration().isCorrectionRequired() ? 140 : 250;
	}
	
	@Override
	protected String getSubject() {
		return loggerSerialNumber + " conductiity calibration";
	}

	@Override
	public String getTitle() {
		return TITLE_TEXT;
	}

	private String getUnits() {
		return isFreshWaterConductivity ? FRESHWATER_UNITS : MARINE_UNITS;
	}
	
	/**
	 * Freshwater plots use a fixed 5.0. Otherwise the range is the largest absolute residual,
	 * never below 0.005, rounded up to three decimals: a worst residual of -0.0071 gives 0.0071,
	 * formatted as "0.008" and parsed back to 0.008.
	 */
	private double getVerticalRangeOfTemperaturePlot() {
		if(isFreshWaterConductivity) {
			return 5.0;
		}
		double max = 0.005;
		for(final TemperatureCorrectionInformation point : calibrationInfo.getTemperatureCalibrationPoints()) {
			max = Math.max(max, Math.abs(point.getResidual()));
		}
		// The pattern has no grouping separator. Root-locale symbols write '.' as the decimal mark,
		// so parsing works in any locale.
		final DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
		// CEILING rounds toward positive infinity, and max is positive, so the range never falls
		// below the largest residual.
		df.setRoundingMode(RoundingMode.CEILING);
		return Double.parseDouble(df.format(max));
	}
	
	/**
	 * Appends the unit to the heading entries and axis labels in place; a second call would append
	 * it again, and only the constructor calls it.
	 */
	private void setupHeadingsWithCorrectUnits() {
		coreDataHeadings[1] += "(" + getUnits()  + ")";
		coreDataHeadings[3] += "(" + getUnits()  + ")";
		coreDataHeadings[4] += "(" + getUnits()  + ")";
		bathDataHeadings[4] += "(" + getUnits()  + ")";
		plotXAxisLabel += "(" + getUnits()  + ")";
		plotYAxisLabel += "(" + getUnits()  + ")";
	}
}
