/*
 * Produces a portrait PDF certificate for a pressure calibration from one
 * ExternalLabPressureCertificateInformation. getCertificate constructs the object and then calls
 * buildCertificate. The overridden methods return the instrument text, results tables, residual
 * plot, equations, dates and titles, all read from the shared info object. The results table sets
 * a per-point data table beside a coefficients table. The residual plot sizes its error axis from
 * the largest residual and the pressure rating, which is parsed from the leading number of the
 * rating string.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ExternalLabPressureCalibrationCertificate extends PortraitPdfCertificate {

	protected static final String APPLIED_PRESSURE = "Applied\npressure";
	protected static final String MEASURED_PRESSURE = "Measured\npressure";
	protected static final String CALIBRATION_ERROR = "Calibration\nerror";
	protected static final String VOLTAGE_RATIO = "Voltage\nratio, V";
	protected static final String DBAR = "(dbar)";

	/**
	 * Kept by reference, so the calibration data and coefficients are read from it each time a
	 * table or plot is built.
	 */
	protected final ExternalLabPressureCertificateInformation info;
	private final String loggerModel;
	private final long loggingStart;
	private long issueDate;

	/**
	 * Use this method to obtain a pressure calibration certificate.
	 *
	 * @param info must not be null.
	 */
	public static ExternalLabPressureCalibrationCertificate getCertificate(ExternalLabPressureCertificateInformation info)
		throws IOException {

		// The constructor is protected, so this method pairs construction with buildCertificate
		// for outside callers.
		ExternalLabPressureCalibrationCertificate certificate = new ExternalLabPressureCalibrationCertificate(info);
		certificate.buildCertificate();
		return certificate;
	}

	/**
	 * Use the getCertificate methods for how to obtain a Certificate.
	 */
	protected ExternalLabPressureCalibrationCertificate(ExternalLabPressureCertificateInformation info) {
		this.info = info;
		// Name and dates are copied once here, so later changes to info do not change the title or
		// the dates.
		this.loggerModel = info.getMarketingName();

		this.loggingStart = info.getCalibrationDate();
		this.issueDate = info.getIssueDate();
	}

	/**
	 * Creates the residual plot of the calibration data.
	 *
	 * @return a plot of the calibration residuals against the reference pressures
	 */
	private PdfPlot getCoreResidualPlot() {
		// Takes the first space-separated token and strips commas, e.g. "2,000 dbar" gives 2000. A
		// non-numeric first token throws NumberFormatException.
		final int rating = Integer.parseInt(info.getPressureRating().split(" ")[0].replace(",", ""));
		boolean hasTemperatureCorrection = info.isCorrectionRequired();

		double largestResidualValue = 0;
		XYSeries series = new XYSeries("Residuals");
		for (int i = 0; i < info.getCalibrationData().size(); i++) {
			CalibrationModel.CalibrationData calData = info.getCalibrationData().get(i);
			final double error = calData.getCalibrationResidual();
			series.add(calData.getReferenceValue(), error);
			// Tracks the largest absolute residual; with no calibration points it stays 0 and the
			// range falls to the floor below.
			largestResidualValue = Math.max(largestResidualValue, Math.abs(error));
		}
		XYDataset xyDataset = new XYSeriesCollection(series);

		// Adds 50% headroom, then rounds the %FS figure up to the next 0.01. Example with rating
		// 2000 and largest residual 1.0: 1.5 dbar is 0.075 %FS, truncates to 0.07, the remainder
		// is positive so it becomes 0.08, and the range is 1.6 dbar.
		double dbarValue = largestResidualValue * 1.5;
		double percentFsValue = dbarValue * 100 / rating;
		double truncatedPercentFS = (int) (percentFsValue * 100) / 100.0;
		if (percentFsValue - truncatedPercentFS > 0.0) {
			truncatedPercentFS += 0.01;
		}

		verticalRange = rating * truncatedPercentFS / 100;
		// Floor of 0.02 %FS of the rating, e.g. 0.4 dbar for 2000, so tiny residuals do not
		// collapse the axis.
		if (verticalRange < (rating * 0.0002)) {
			verticalRange = rating * 0.0002;
		}

		return getResidualPlot(xyDataset, verticalRange, rating, "Calibration error vs. Pressure (Tcal = " + String.format("%.1f", info.getCoreTemperature()) + "°C)",
						"Pressure (dbar)", "Error (dbar)", hasTemperatureCorrection ? 135 : 220);
	}

	protected PdfTable createCoefficientsTable() {
		final float[] colsWidth = {2f, 3f};
		PdfTable table = new PdfTable(colsWidth);

		table.setWidthPercentage(70);
		table.setHorizontalAlignment(2);

		// The header spans both columns, one for the coefficient name and one for its value.
		PdfTableCell header = getHeaderCell(new PdfParagraph("\nCoefficients", HELVETICA_10_BOLD));
		header.setColspan(2);
		table.addCell(header);

		addCoefficients(table, "C", info.getCoefficients());

		// The correction coefficients and their spacer are added only when the array is non-null
		// and non-empty.
		if (info.getCorrectionCoefficients() != null && info.getCorrectionCoefficients().length > 0) {
			addCoefficientSpacer(table, COEFFICIENT_SMALL_TEXT_8);
			addCoefficients(table, "X", info.getCorrectionCoefficients());
		}

		return table;
	}

	protected PdfTable createCoreDataTable() {
		final int numberOfColumns = 4;

		PdfTable table = new PdfTable(numberOfColumns);
		table.setHorizontalAlignment(0);

		PdfParagraph tableHeading1 = new PdfParagraph(APPLIED_PRESSURE + ",", HELVETICA_10_BOLD, 2, 0f);
		PdfParagraph pAppHeader = new PdfParagraph("P", HELVETICA_10_BOLD, 2, 0);
		PdfParagraph subscript = new PdfParagraph("app", HELVETICA_6_BOLD, 2, 0);
		subscript.setLeading(2);
		pAppHeader.add(subscript);
		// This one paragraph is added to three header cells.
		PdfParagraph tableHeadinDbar = new PdfParagraph(DBAR, HELVETICA_10_BOLD, 2, 0);

		PdfTableCell title1 = getHeaderCell(tableHeading1);
		title1.addElement(pAppHeader);
		title1.addElement(tableHeadinDbar);
		table.addCell(title1);

		PdfTableCell title2 = getHeaderCell(new PdfParagraph(VOLTAGE_RATIO, HELVETICA_10_BOLD, 2, 0));
		table.addCell(title2);

		PdfParagraph tableHeading2 = new PdfParagraph(MEASURED_PRESSURE + ",", HELVETICA_10_BOLD, 2, 0f);
		PdfTableCell title3 = new PdfTableCell(tableHeading2, 2, 2);
		PdfParagraph pCHeader = new PdfParagraph("P", HELVETICA_10_BOLD, 2, 0f);
		PdfParagraph c = new PdfParagraph("c", HELVETICA_6_BOLD, 2, 0);
		c.setLeading(2);
		pCHeader.add(c);
		title3.addElement(pCHeader);
		title3.addElement(tableHeadinDbar);
		title3.setPaddingBottom(5f);
		table.addCell(title3);

		PdfParagraph tableHeading3 = new PdfParagraph(CALIBRATION_ERROR, HELVETICA_10_BOLD);
		PdfTableCell title4 = new PdfTableCell(tableHeading3, 2, 2);
		title4.addElement(tableHeadinDbar);
		title4.setPaddingBottom(5f);
		table.addCell(title4);

		// Cells fill row by row, so each data point gives four cells in column order: applied
		// pressure, voltage ratio, measured pressure and error.
		for (int i = 0; i < info.getCalibrationData().size(); i++) {
			CalibrationModel.CalibrationData calData = info.getCalibrationData().get(i);
			double pApp = calData.getReferenceValue();
			// Measured pressure is the reference plus the residual, e.g. 100.000 + 0.012 gives
			// 100.012.
			double pC = calData.getReferenceValue() + calData.getCalibrationResidual();
			for (int j = 0; j < numberOfColumns; j++) {
				String dataString;
				switch (j) {
					case 1:
						dataString = String.format("%.7f", calData.getAverageRawValue());
						break;
					case 2:
						dataString = String.format("%.3f", pC);
						break;
					case 3:
						dataString = String.format("%.3f", getCalibrationError(pC, 3, pApp, 3, 3));
						break;
					// The default branch handles column 0, the applied pressure.
					default:
						dataString = String.format("%.3f", pApp);
				}

				PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8),
								2, 1);
				table.addCell(cell);
			}
		}

		return table;
	}

	protected PdfPlot getResidualPlot(XYDataset xyDataset, double limits, int guage, String title, String xAxisLabel, String yAxisLabel, int height) {
		PdfPlot plot = PdfPlot.getPlot(xyDataset, title, xAxisLabel, yAxisLabel, 500, height, limits);
		// The second axis uses the same limit in %FS, e.g. 1.6 dbar on a 2000 rating is 0.08.
		plot.addSecondRangeAxis("Error (%FS)", limits * 100 / guage);
		return plot;
	}

	protected PdfTable createResultsTable(int spacingAfter) {
		final float[] colsWidth = {5f, 2f};
		PdfTable table = new PdfTable(colsWidth);

		PdfTableCell leftColumn = new PdfTableCell(createCoreDataTable());
		table.addCell(leftColumn);

		PdfTableCell rightColumn = new PdfTableCell(createCoefficientsTable());
		table.addCell(rightColumn);

		table.setSpacingAfter(spacingAfter);

		return table;
	}

	@Override
	protected PdfParagraph getCalibrationInfo() {
		PdfParagraph calibrationParagraph = new PdfParagraph(HELVETICA_10_BOLD);
		calibrationParagraph.add(getResultsTable());

		return calibrationParagraph;
	}

	@Override
	protected String getFileName() {
		return "";
	}

	@Override
	protected PdfParagraph getInstrumentInfo() {
		return new PdfParagraph(getInstrumentInfoString(), HELVETICA_10_BOLD, 1, 10f);
	}

	@Override
	protected String getInstrumentInfoString() {
		// Parsed the same way as in the plot, so both depend on the rating string beginning with a
		// number.
		final int rating = Integer.parseInt(info.getPressureRating().split(" ")[0].replace(",", ""));
		final String ratingString = info.getPressureRating();

		StringBuilder sb = new StringBuilder();
		sb.append(info.getMarketingName());
		sb.append("    ");
		sb.append("s/n: ").append(info.getSerialNumber());
		sb.append("\n");
		sb.append("Instrument rating: ").append(ratingString);
		sb.append("\n");
		// 0.05 %FS in dbar, e.g. 1.0 for a rating of 2000. The double is appended as it is, so it
		// prints as "1.0".
		sb.append("Nominal accuracy: 0.05%FS (").append(0.0005 * rating).append(" dbar)");
		sb.append("\n");

		return sb.toString();
	}

	@Override
	protected long getMeasurementDate() {
		// The calibration date, read in the constructor, is used as the measurement date.
		return loggingStart;
	}

	@Override
	protected long getIssueDate() {
		return issueDate;
	}

	@Override
	protected String getMetadataTitle() {
		return loggerModel + " calibration";
	}

	@Override
	public String getOperator() {
		return RuntimeOptions.getOperator();
	}

	@Override
	protected PdfContent getPlots() {
		PdfParagraph plots = new PdfParagraph(getCoreResidualPlot());
		plots.setAlignment(1);

		return plots;
	}

	private PdfTable getResultsTable() {
		return createResultsTable(5);
	}

	@Override
	protected String getSubject() {
		return "Calibration certificate";
	}

	@Override
	public String getTitle() {
		return "Pressure Calibration Certificate";
	}

	@Override
	public byte[] getBytes() throws IOException {
		return super.getBytes();
	}

	@Override
	protected PdfContent getEquations() throws IOException {
		PdfParagraph equations = new PdfParagraph();
		equations.setIndentationLeft(100f);
		// Each known equation type adds more equation images and uses a smaller scale for each.
		// Any other type gets only the cubic equation. A null type throws NullPointerException
		// from the string switch.
		switch (info.getEquationType()) {
			case "corr_pres":
				equations.add(getEquation("icons/factory/certificate/corr_pres.pdf", 0.25f));
				equations.add(getEquation("icons/factory/certificate/cubic_pres.pdf", 0.25f));
				break;
			case "corr_pres2":
				equations.add(getEquation("icons/factory/certificate/corr_pres2.pdf", 0.2f));
				equations.add(getEquation("icons/factory/certificate/cubic_pres.pdf", 0.2f));
				break;
			case "corr_pres5":
				equations.add(getEquation("icons/factory/certificate/corr_pres2.pdf", 0.1f));
				equations.add(getEquation("icons/factory/certificate/cubic_pres.pdf", 0.1f));
				equations.add(getEquation("icons/factory/certificate/corr_pres5_temp.pdf", 0.1f));
				equations.add(getEquation("icons/factory/certificate/corr_pres5_RbPrime.pdf", 0.1f));
				break;
			default:
				equations.add(getEquation("icons/factory/certificate/cubic_pres.pdf", 0.3f));
				break;
		}
		return equations;
	}
}
