/*
 * Builds a portrait pressure calibration certificate as a PDF from an
 * L1PCalPDFCertificateInformation. The getCertificate factory constructs the certificate and then
 * calls buildCertificate, and the overridden hooks supply the instrument text, the results table,
 * the residual plots and the equation images to the parent class. The constructor copies the
 * values it needs from the information object and orders the core points by reference pressure;
 * the correction points are kept in the order given. Core points with a negative index are left
 * out of both the data table and the residual plot, and disabled core points are also dropped from
 * both. Each plot method sets the inherited verticalRange field before it passes that range to
 * getResidualPlot.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.String.format;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;

import java.io.IOException;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Certificate for a single pressure channel: core points give the offset and full scale table and
 * plot, and optional correction points give a second plot against temperature.
 */
public class L1PCalPDFCertificate extends PortraitPdfCertificate {
	/** Data points used for the offset/full scale calibration */
	private PCalDataPoint[] corePoints;
	/** Data points used for the temperature and pressure correction */
	private PCalDataPoint[] correctionPoints;
	/** Repository of information: <b>Protected</b> so that subclasses can access it */
	protected final L1PCalPDFCertificateInformation info;
	/** Logger model used in the metadata title */
	private final String loggerModel;
	/** Logger start time, used as the measurement date */
	private final long loggingStart;
	/** Issue date of the certificate */
	private long issueDate;
	/** Assembled filename of this certificate */
	private final String filename;

	/**
	 * Header labels for the core data table; DBAR is the units line shared by several header
	 * cells.
	 */
	private static final String APPLIED_PRESSURE = "Applied pressure";
	private static final String MEASURED_PRESSURE = "Measured pressure";
	private static final String CALIBRATION_ERROR = "Calibration error";
	private static final String VOLTAGE_RATIO = "Voltage ratio, V";
	private static final String DBAR = "(dbar)";

	/**
	 * Creates the certificate and builds its content.
	 *
	 * @throws IOException
	 */
	public static L1PCalPDFCertificate getCertificate(
			final L1PCalPDFCertificateInformation info) throws IOException {
		// The certificate is built before it is returned, so callers receive a fully assembled
		// document.
		final L1PCalPDFCertificate certificate = new L1PCalPDFCertificate(info);
		certificate.buildCertificate();
		return certificate;
	}

	/**
	 * Protected constructor, also used by subclasses.
	 */
	protected L1PCalPDFCertificate(final L1PCalPDFCertificateInformation info) {
		this.info = info;
		loggerModel = info.getLoggerModel();
		loggingStart = info.getLoggerStart();
		issueDate = info.getIssueDate();
		filename = info.getFileName();
		// Works on a copy, so the information object's array is never reordered.
		sortCorePoints(info.getCoreSelectionPoints());
		correctionPoints = info.getTemperatureCorrectionSelectedPoints();
	}

	/**
	 * Creates a plot where the X axis is the reference pressure of the core
	 * points, and the Y axis is the residual information.
	 */
	private PdfPlot getCoreResidualPlot() {
		// The instrument rating is the first space-separated token of the gauge pressure string
		// with commas removed, so "2,000 dbar" gives 2000; any other first token, such as
		// "2000.5", throws NumberFormatException.
		final int rating = Integer.parseInt(info.getGaugePressure().split(" ")[0]
				.replace(",", ""));
		final boolean hasTemperatureCorrection = info.isCorrectionRequired();
		double largestResidualValue = 0;
		final XYSeries series = new XYSeries("Residuals");
		for (final PCalDataPoint corePoint : corePoints) {
			// Disabled points and points with a negative index add nothing to the plot or to the
			// largest residual.
			if (!corePoint.isEnabled() || (corePoint.getIndex() < 0)) {
				continue;
			}
			series.add(corePoint.getReferencePressureInDbar(),
					corePoint.getErrorInDbarCorrected());
			largestResidualValue = max(largestResidualValue,
					abs(corePoint.getErrorInDbarCorrected()));
		}
		final XYDataset xyDataset = new XYSeriesCollection(series);
		// The following verticalRange calculations are made in order to truncate to the
		// second decimal digit the value between the [+] % that is beyond the max
		// absolute error value
		final double dbarValue = largestResidualValue * 1.5;
		final double percentFsValue = (dbarValue * 100) / rating;
		double truncatedPercentFS = (int) (percentFsValue * 100) / 100.0;
		// The percentage is raised by 0.01 only when truncation removed something, so a value
		// already on a 0.01 step keeps its value.
		if (percentFsValue - truncatedPercentFS > 0) {
			truncatedPercentFS += 0.01;
		}
		verticalRange = (rating * truncatedPercentFS) / 100;
		// Floor of 0.02 %FS: with a rating of 2000 and a 0.01 dbar residual, the rounded range of
		// 0.2 dbar is replaced by 0.4 dbar; with no plotted points the residual is 0, so the floor
		// is used.
		if (verticalRange < (rating * 0.0002)) {
			verticalRange = rating * 0.0002;
		}
		// The plot is shorter whenever correction is required, even if getPlots later finds no
		// correction points to show below it.
		return getResidualPlot(xyDataset,
				verticalRange,
				rating,
				"Calibration error vs. Pressure (Tcal = "
						+ format("%.1f", info.getCoreTemperature()) + "°C)",
				"Pressure (dbar)", "Error (dbar)", hasTemperatureCorrection ? 135
						: 220);
	}

	/**
	 * Creates a plot where the X axis is the temperature of the correction
	 * points, and the Y axis is the residual information.
	 */
	private PdfPlot getCorrectionResidualPlot() {
		final int rating = Integer.parseInt(info.getGaugePressure().split(" ")[0]
				.replace(",", ""));

		final XYSeries series = new XYSeries("Residuals");
		// Every correction point is plotted, enabled or not; XYSeries sorts by x by default, so
		// the order of the points does not affect the line.
		for (final PCalDataPoint correctionPoint : correctionPoints) {
			series.add(correctionPoint.getTemperature(),
					correctionPoint.getErrorInDbarCorrected());
		}
		final XYDataset xyDataset = new XYSeriesCollection(series);
		// Fixed band of 0.05 %FS, e.g. 1.0 dbar for a rating of 2000.
		verticalRange = rating * 0.0005;
		// Reads the first correction point, so this needs a non-empty array; getPlots checks for
		// that before it calls this method.
		return getResidualPlot(xyDataset,
				verticalRange,
				rating,
				format("Calibration error vs. Temperature (Patm = %.2f dbar)",
						correctionPoints[0].getPressureAtm()),
				"Temperature (°C)", "Error (dbar)", 135);
	}

	/**
	 * Two-column table of coefficient labels and values, with a header spanning both columns.
	 */
	protected PdfTable createCoefficientsTable() {
		final float[] colsWidth = { 2, 3 };
		final PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(70);
		table.setHorizontalAlignment(2);

		final PdfTableCell header = getHeaderCell(new PdfParagraph("\nCoefficients",
				HELVETICA_10_BOLD));
		header.setColspan(2);
		table.addCell(header);
		addCoefficients(table, "C", info.getCoefficients());
		// getCorrectionCoefficients returns an empty array when none were set, so the length test
		// decides whether the "X" block and its spacer appear.
		if ((info.getCorrectionCoefficients() != null)
				&& (info.getCorrectionCoefficients().length > 0)) {
			addCoefficientSpacer(table, COEFFICIENT_SMALL_TEXT_8);
			addCoefficients(table, "X", info.getCorrectionCoefficients());
		}
		return table;
	}

	/**
	 * Four columns per row: applied pressure, voltage ratio, measured pressure and calibration
	 * error.
	 */
	protected PdfTable createCoreDataTable() {
		final int numberOfColumns = 4;
		final PdfTable table = new PdfTable(numberOfColumns);
		table.setHorizontalAlignment(0);

		// ----------------------------------------------------------------------------
		// Create the header (titles)
		// ----------------------------------------------------------------------------
		final PdfParagraph tableHeading1 = new PdfParagraph(APPLIED_PRESSURE + ",",
				HELVETICA_8_BOLD, 2, 0);
		// "P" with a smaller "app" paragraph appended, giving the subscripted P_app symbol under
		// the heading.
		final PdfParagraph pAppHeader = new PdfParagraph("P", HELVETICA_8_BOLD,
				2, 0);
		final PdfParagraph subscript = new PdfParagraph("app", HELVETICA_6_BOLD,
				2, 0);
		subscript.setLeading(2f);
		pAppHeader.add(subscript);
		final PdfParagraph tableHeadinDbar = new PdfParagraph(DBAR,
				HELVETICA_8_BOLD, 2, 0);
		final PdfTableCell title1 = getHeaderCell(tableHeading1);
		title1.addElement(pAppHeader);
		title1.addElement(tableHeadinDbar);
		table.addCell(title1);
		final PdfTableCell title2 = getHeaderCell(new PdfParagraph(VOLTAGE_RATIO,
				HELVETICA_8_BOLD, 2, 0));
		table.addCell(title2);
		final PdfParagraph tableHeading2 = new PdfParagraph(MEASURED_PRESSURE + ",",
				HELVETICA_8_BOLD, 2, 0);
		// The measured pressure and error headers are built directly with bottom padding rather
		// than through getHeaderCell.
		final PdfTableCell title3 = new PdfTableCell(tableHeading2, 2, 2);
		final PdfParagraph pCHeader = new PdfParagraph("P", HELVETICA_8_BOLD,
				2, 0);
		final PdfParagraph c = new PdfParagraph("c", HELVETICA_6_BOLD,
				2, 0);
		c.setLeading(2f);
		pCHeader.add(c);
		title3.addElement(pCHeader);
		title3.addElement(tableHeadinDbar);
		title3.setPaddingBottom(5);
		table.addCell(title3);
		final PdfParagraph tableHeading3 = new PdfParagraph(CALIBRATION_ERROR,
				HELVETICA_8_BOLD);
		final PdfTableCell title4 = new PdfTableCell(tableHeading3, 2, 2);
		title4.addElement(tableHeadinDbar);
		title4.setPaddingBottom(5);
		table.addCell(title4);

		// ----------------------------------------------------------------------------
		// Now the data values
		// ----------------------------------------------------------------------------
		for (final PCalDataPoint corePoint : corePoints) {
			// Negative-index points get no row at all.
			if (corePoint.getIndex() < 0) {
				continue;
			}
			// Adds the head height, converted from millimetres by dividing by 1000, to the
			// reference pressure: 1000 dbar with a 150 mm head gives 1000.150.
			final double pApp = corePoint.getReferencePressureInDbar()
					+ (info.getCoreHeadInMillimeters() / 1000);
			// The measured pressure is the applied pressure plus the point's corrected error, so
			// 1000.150 with an error of 0.004 gives 1000.154.
			final double pC = corePoint.getReferencePressureInDbar()
					+ (info.getCoreHeadInMillimeters() / 1000) + corePoint.getErrorInDbarCorrected();
			for (int j = 0; j < numberOfColumns; j++) {
				// Disabled points add no cells, so the whole row is omitted and the four-column
				// layout stays aligned.
				if (corePoint.isEnabled()) {
					String dataString;
					switch (j) {
						case 1:
							dataString = format("%.7f", corePoint.getRawValue());
							break;
						case 2:
							dataString = format("%.3f", pC);
							break;
						case 3:
							dataString = format("%.3f", getCalibrationError(pC, 3, pApp, 3, 3));
							break;
						// Column 0 falls through to default and shows the applied pressure.
						default:
							dataString = format("%.3f", pApp);
							break;
					}
					final PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString,
							TABLE_VALUE_SMALL_TEXT_8), 2, 1);
					table.addCell(cell);
				}
			}
		}
		return table;
	}

	/**
	 * Width is fixed at 500; the second axis shows the same limits as a percentage of the rating,
	 * e.g. 0.8 dbar on 2000 gives 0.04 %FS.
	 */
	private PdfPlot getResidualPlot(final XYDataset xyDataset,
			final double limits,
			final int guage,
			final String title,
			final String xAxisLabel,
			final String yAxisLabel,
			final int height) {
		final PdfPlot plot = PdfPlot.getPlot(xyDataset,
				title,
				xAxisLabel,
				yAxisLabel,
				500,
				height,
				limits);
		plot.addSecondRangeAxis("Error (%FS)", (limits * 100) / guage);
		return plot;
	}

	private PdfTable getHeadValueTable() {
		final PdfTable table = new PdfTable(1);
		table.setWidthPercentage(90);
		// The head is truncated, not rounded, by the int cast, so 150.7 mm prints as 150.
		final int head = (int) info.getCoreHeadInMillimeters();
		final String content = "Head (mm) = " + head;
		final PdfTableCell cell = new PdfTableCell(new PdfParagraph(content,
				HELVETICA_10_NORMAL), 2, 0);
		table.addCell(cell);
		return table;
	}

	/**
	 * The core data table on the left and the coefficients table on the right share the width in a
	 * 5:2 ratio.
	 */
	protected PdfTable createResultsTable(final int spacingAfter) {
		final float[] colsWidth = { 5, 2 };
		final PdfTable table = new PdfTable(colsWidth);

		final PdfTableCell leftColumn = new PdfTableCell(createCoreDataTable());
		table.addCell(leftColumn);

		final PdfTableCell rightColumn = new PdfTableCell(createCoefficientsTable());
		table.addCell(rightColumn);
		table.setSpacingAfter(spacingAfter);
		return table;
	}

	@Override
	protected PdfParagraph getCalibrationInfo() {
		final PdfParagraph calibrationParagraph = new PdfParagraph(HELVETICA_10_BOLD);
		calibrationParagraph.add(getResultsTable());
		calibrationParagraph.add(getHeadValueTable());
		return calibrationParagraph;
	}

	@Override
	protected String getFileName() {
		return filename;
	}

	@Override
	protected PdfParagraph getInstrumentInfo() {
		return new PdfParagraph(getInstrumentInfoString(),
				HELVETICA_10_BOLD,
				1,
				10);
	}

	@Override
	protected String getInstrumentInfoString() {
		// Parsed the same way as in the plots; the nominal accuracy is 0.05 %FS of this value, so
		// 2000 prints as "1.0 dbar".
		final int rating = Integer.parseInt(info.getGaugePressure().split(" ")[0]
				.replace(",", ""));
		final String ratingString = info.getGaugePressure();
		final String sensorSerial = info.getSensorSerialNumber();
		final StringBuilder sb = new StringBuilder();
		sb.append(info.getMarketingName());
		sb.append("    ");
		sb.append("s/n: ").append(info.getLoggerSerial());
		sb.append("\n");
		sb.append("Instrument rating: ").append(ratingString);
		sb.append("  ");
		// A missing sensor serial prints as "NA".
		sb.append("s/n: ").append(sensorSerial == null ? "NA" : sensorSerial);
		sb.append("\n");
		sb.append("Nominal accuracy: 0.05%FS (").append(0.0005 * rating)
				.append(" dbar)");
		sb.append("\n");
		sb.append(getMensor(info.getPcalSource()));
		return sb.toString();
	}

	/**
	 * Formats the reference instrument line from the source's model and serial; the source must
	 * not be null.
	 */
	protected Object getMensor(final PcalSource pcalSource) {
		return format("Reference instrument: Mensor %s s/n: %s",
				pcalSource.getModel(),
				pcalSource.getSerial());
	}

	@Override
	protected long getMeasurementDate() {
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
		// The core residual plot is always present, and the correction plot is added only when
		// correction is required and at least one correction point exists.
		final PdfParagraph plots = new PdfParagraph(getCoreResidualPlot());
		if (info.isCorrectionRequired()
				&& (correctionPoints != null)
				&& (correctionPoints.length > 0)) {
			plots.add(getCorrectionResidualPlot());
		}
		plots.setAlignment(1);
		return plots;
	}

	private PdfTable getResultsTable() {
		// No spacing is added after the results table, because the head value table follows it
		// directly.
		return createResultsTable(0);
	}

	@Override
	protected String getSubject() {
		return "Calibration certificate";
	}

	@Override
	public String getTitle() {
		return "Pressure Calibration Certificate";
	}

	/**
	 * Bubble sort by reference pressure over n passes; only adjacent pairs where both points have
	 * a non-negative index are swapped, so a negative-index point never moves and the points on
	 * each side of it are ordered separately.
	 */
	private void sortCorePoints(final PCalDataPoint[] tempCorePoints) {
		corePoints = new PCalDataPoint[tempCorePoints.length];
		for (int i = 0; i < corePoints.length; i++) {
			corePoints[i] = tempCorePoints[i];
		}

		for (int i = 0; i < corePoints.length; i++) {
			for (int j = 0; j < corePoints.length - 1; j++) {
				if ((corePoints[j].getIndex() >= 0)
						&& (corePoints[j + 1].getIndex() >= 0)
						&& (corePoints[j].getReferencePressureInDbar() > corePoints[j + 1]
								.getReferencePressureInDbar())) {
					final PCalDataPoint tempCorePoint = corePoints[j];
					corePoints[j] = corePoints[j + 1];
					corePoints[j + 1] = tempCorePoint;
				}
			}
		}
	}

	@Override
	public byte[] getBytes() throws IOException {
		return super.getBytes();
	}

	@Override
	protected PdfContent getEquations() throws IOException {
		final PdfParagraph equations = new PdfParagraph();
		equations.setIndentationLeft(100);
		// A string switch on a null equation type throws NullPointerException; any unlisted value
		// uses the default single cubic equation, whatever its position in the source.
		switch (info.getEquationType()) {
			default:
				equations.add(getEquation("icons/factory/certificate/cubic_pres.pdf", 0.3f));
				break;
			case "corr_pres":
				equations.add(getEquation("icons/factory/certificate/corr_pres.pdf", 0.25f));
				equations.add(getEquation("icons/factory/certificate/cubic_pres.pdf", 0.25f));
				break;
			case "corr_pres2":
				equations.add(getEquation("icons/factory/certificate/corr_pres2.pdf", 0.2f));
				equations.add(getEquation("icons/factory/certificate/cubic_pres.pdf", 0.2f));
				break;
			case "corr_pres5":
				// corr_pres5 reuses the corr_pres2 image and adds two more, so each image is drawn
				// at the smallest scale.
				equations.add(getEquation("icons/factory/certificate/corr_pres2.pdf", 0.1f));
				equations.add(getEquation("icons/factory/certificate/cubic_pres.pdf", 0.1f));
				equations.add(getEquation("icons/factory/certificate/corr_pres5_temp.pdf", 0.1f));
				equations.add(getEquation("icons/factory/certificate/corr_pres5_RbPrime.pdf", 0.1f));
				break;
		}
		return equations;
	}
}
