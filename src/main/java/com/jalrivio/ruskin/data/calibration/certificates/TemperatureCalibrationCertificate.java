/*
 * Builds a temperature calibration certificate PDF from a CalibrationModel by filling in the hooks
 * that PDFCertificate calls. getCalibrationInfo assembles the body in two parts. First comes a
 * side-by-side table of per-marker values and coefficients. Below it is a
 * residuals-versus-reference-temperature chart, which JFreeChart draws into a PDF template. Chart
 * drawing calls docWriter.getDirectContent(), so the inherited writer must exist before
 * getCalibrationInfo runs. The remaining hooks pass model values, fixed strings or RuntimeOptions
 * settings straight through.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel.CalibrationData;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TemperatureCalibrationCertificate extends PDFCertificate {
	private static final Logger LOG = Logger.getLogger(TemperatureCalibrationCertificate.class);

	private static final String TCAL_TITLE_TEXT = "Temperature Calibration Certificate";
	private static final String[] MARKER_TABLE_HEADINGS = new String[] { "Reference\nTemperature,\nITS-90",
			"Voltage\nratio, V", "Measured\nTemperature,\nITS-90", "Calibration\nerror" };
	private static final String COEFFICIENTS_TITLE = "Coefficients";
	private static final String TCAL_PLOT_TITLE = "Residuals vs. Temperature";
	private static final String TCAL_PLOT_XAXIS_TITLE = "ITS-90 Temperature (\u00B0C)";
	private static final String TCAL_PLOT_YAXIS_LABEL = "Residuals (\u00B0C)";
	private static final String SUBJECT = "Calibration certificate";
	/**
	 * Source of every value on the certificate: the marker rows, the coefficients, the chart
	 * points, the instrument text, the measurement date and the metadata title all read from it.
	 */
	private final CalibrationModel model;

	public TemperatureCalibrationCertificate(CalibrationModel model) {
		this.model = model;
	}

	/**
	 * Plots each marker's residual and returns the chart as a centred PDF image, or null if
	 * wrapping the drawing as an Image fails. The vertical axis is sized by
	 * calculateVerticalLimits.
	 */
	private Image addPlot() {
		XYDataset xyDataset = new XYSeriesCollection(getSeries(model.getCalibrationData()));
		double verticalLimits = calculateVerticalLimits();
		return createTCalImageFile(xyDataset, verticalLimits, TCAL_PLOT_TITLE, TCAL_PLOT_XAXIS_TITLE,
				TCAL_PLOT_YAXIS_LABEL);
	}

	/**
	 * Returns the half-height of the residual axis: the largest absolute residual, but never less
	 * than the configured temperature tolerance, so the axis always spans at least plus or minus
	 * the tolerance. For example, residuals of -0.002 and 0.0015 with a tolerance of 0.005 give
	 * 0.005, while a residual of 0.008 would give 0.008. With no markers, the tolerance alone is
	 * returned.
	 */
	private double calculateVerticalLimits() {
		double limit = 0;
		double tolerance = RuntimeOptions.getTemperatureTolerance();
		for (CalibrationData data : model.getCalibrationData()) {
			limit = Math.max(limit, Math.abs(data.getCalibrationResidual()));
		}
		return Math.max(limit, tolerance);
	}

	/**
	 * Right-hand block: a bold "Coefficients" heading spanning both columns (widths 1:2), followed
	 * by the rows that the inherited addCoefficients writes with the "C" prefix.
	 */
	private PdfPTable createCoefficientsTable() {
		PdfPTable table = new PdfPTable(new float[] { 1f, 2f });
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(com.lowagie.text.Rectangle.NO_BORDER);
		PdfPCell title = new PdfPCell(new Paragraph(COEFFICIENTS_TITLE, HELVETICA_10_BOLD));
		title.setBorderWidth(0);
		title.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title.setPaddingBottom(5);
		title.setPaddingTop(20);
		title.setColspan(2);
		table.addCell(title);
		addCoefficients(table, "C", model.getCoefficients());
		return table;
	}

	/**
	 * Left-hand block: four equal columns under multi-line bold headings, then one row per marker
	 * in model order. Voltage ratios use six decimals and temperatures and errors use five.
	 * Setting both the minimum and maximum fraction digits pads values so the right-aligned
	 * columns line up.
	 */
	private PdfPTable createMarkerTable() {
		float[] colsWidth = { 1f, 1f, 1f, 1f };
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(com.lowagie.text.Rectangle.NO_BORDER);
		for (String heading : MARKER_TABLE_HEADINGS) {
			PdfPCell title = new PdfPCell(new Paragraph(heading, HELVETICA_10_BOLD));
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
			table.addCell(title);
		}
		// NumberFormat.getInstance follows the default locale, so the decimal and grouping
		// separators on the certificate depend on it.
		NumberFormat dec5 = NumberFormat.getInstance();
		NumberFormat dec6 = NumberFormat.getInstance();
		dec5.setMaximumFractionDigits(5);
		dec5.setMinimumFractionDigits(5);
		dec6.setMaximumFractionDigits(6);
		dec6.setMinimumFractionDigits(6);
		for (CalibrationData marker : model.getCalibrationData()) {
			table.addCell(getTableDataCell(dec5, marker.getReferenceValue(), TABLE_VALUE_TEXT));
			table.addCell(getTableDataCell(dec6, marker.getAverageRawValue(), TABLE_VALUE_TEXT));
			table.addCell(getTableDataCell(dec5, marker.getAverageCalibratedValue(), TABLE_VALUE_TEXT));
			table.addCell(getTableDataCell(dec5, marker.getCalibrationResidual(), TABLE_VALUE_TEXT));
		}
		return table;
	}

	/**
	 * Outer layout table in a 3:1 ratio that nests the marker table and the coefficients table in
	 * borderless cells. The 10-point spacing after it separates the tables from the plot below.
	 */
	private PdfPTable createTable() {
		float[] colsWidth = { 3f, 1f };
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(com.lowagie.text.Rectangle.NO_BORDER);
		PdfPCell leftColumn = new PdfPCell();
		leftColumn.addElement(createMarkerTable());
		leftColumn.setBorder(com.lowagie.text.Rectangle.NO_BORDER);
		table.addCell(leftColumn);
		PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(com.lowagie.text.Rectangle.NO_BORDER);
		table.addCell(rightColumn);
		table.setSpacingAfter(10);
		return table;
	}

	/**
	 * Creates an XY line chart with no legend, tooltips or URLs, and fixes the range axis to
	 * [-limits, limits]. It turns on filled point shapes and draws the chart at 500 by 300 points
	 * into a template on the writer's direct content, then wraps the template as an Image. On
	 * BadElementException the message is logged and null is returned.
	 */
	private Image createTCalImageFile(XYDataset xyDataset, Double limits, String title, String xAxisLabel,
			String yAxisLabel) {
		// The theme is set on ChartFactory itself, so it also applies to any chart that
		// ChartFactory creates afterwards.
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(title, xAxisLabel, yAxisLabel, xyDataset,
				PlotOrientation.VERTICAL, false, false, false);
		chart.setTitle(new TextTitle(title, new Font("Helvetica", Font.BOLD, 15)));
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		XYPlot xyplot = (XYPlot) chart.getPlot();
		ValueAxis axisV = xyplot.getRangeAxis();
		// A symmetric range keeps a zero residual on the vertical centre line.
		axisV.setRange(0 - limits, limits);
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot.getRenderer();
		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		PdfContentByte dc = docWriter.getDirectContent();
		PdfTemplate tp = dc.createTemplate(500, 300);
		// DefaultFontMapper turns the AWT fonts the chart uses, such as the bold Helvetica title,
		// into PDF fonts.
		Graphics2D g2 = tp.createGraphics(500, 300, new DefaultFontMapper());
		Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, 300);
		chart.draw(g2, r2D, null);
		g2.dispose();
		Image image = null;
		try {
			image = Image.getInstance(tp);
			image.setAlignment(Element.ALIGN_CENTER);
		} catch (BadElementException e) {
			LOG.error(e.getMessage());
		}
		return image;
	}

	@Override
	protected String getCalibrationID() {
		return null;
	}

	@Override
	protected Paragraph getCalibrationInfo() {
		// The table is added before the plot, so the chart appears beneath the tables.
		Paragraph calibrationParagraph = new Paragraph();
		calibrationParagraph.setFont(HELVETICA_10_BOLD);
		PdfPTable table = createTable();
		calibrationParagraph.add(table);
		calibrationParagraph.add(addPlot());
		return calibrationParagraph;
	}

	@Override
	protected String getFileName() {
		return null;
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		Paragraph loggerInfoParagraph = new Paragraph(model.getInstrumentInfo(), HELVETICA_12_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(20f);
		return loggerInfoParagraph;
	}

	@Override
	protected long getMeasurementDate() {
		return model.getDataStartTime();
	}

	@Override
	protected String getMetadataTitle() {
		return this.model.getInstrumentModel() + " calibration";
	}

	@Override
	public String getOperator() {
		return RuntimeOptions.getOperator();
	}

	/**
	 * Adds one point per marker, with x as the reference temperature and y as the residual. An
	 * XYSeries built from a key alone sorts by x, so the line joins the points in temperature
	 * order rather than list order.
	 */
	private XYSeries getSeries(List<CalibrationData> list) {
		XYSeries series = new XYSeries("Residuals");
		for (CalibrationData marker : list) {
			series.add(marker.getReferenceValue(), marker.getCalibrationResidual());
		}
		return series;
	}

	@Override
	public float getSpacingBeforeCalibrationDate() {
		return 0;
	}

	@Override
	protected String getSubject() {
		return SUBJECT;
	}

	private PdfPCell getTableDataCell(NumberFormat formatter, Double data, com.lowagie.text.Font font) {
		// The value is narrowed to float before formatting, so only about seven significant digits
		// survive, and a null value fails on unboxing.
		PdfPCell cell = new PdfPCell(new Phrase(formatter.format(data.floatValue()), font));
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		return cell;
	}

	@Override
	protected String getTitle() {
		return TCAL_TITLE_TEXT;
	}

}
