/*
 * Builds a conductivity calibration certificate as a PDF from one
 * ConductivityCalibrationCertificateInformation by filling in the content hooks of PDFCertificate.
 * The constructor stores the calibration and appends the unit suffix to the column headings and
 * plot labels. getCalibrationInfo then stacks the page body in a fixed order: a results table (the
 * per-point data beside the coefficients), an equation image, the bath table, and one or two
 * residual plots. Each plot is drawn by JFreeChart into a PdfTemplate taken from the inherited
 * docWriter, so that writer must already be set when getCalibrationInfo runs. The units are uS/cm
 * for FRESHWATER and mS/cm for every other conductivity type.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationBathData;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationData;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationTemperatureCorrectionData;
import com.jalrivio.ruskin.images.Activator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.osgi.framework.Bundle;

public class CCalXLSToPDFCertificate extends PDFCertificate {

	private static final Logger LOG = Logger.getLogger(CCalXLSToPDFCertificate.class);
	private static final String TITLE_TEXT = "Conductivity Calibration Certificate";

	private static final String CELL_CONSTANT_LABEL = "Cell Constant @T15S35 = ";
	private static final String CELL_CONSTANT_UNITS_LABEL = " 1/cm";
	private static final String REFERENCE_LABEL = "References: ";
	private static final String TABLE_TITLE = "Coefficients";
	private static final String FRESHWATER_UNITS = "uS/cm";
	private static final String MARINE_UNITS = "mS/cm";
	private static final String plotTitle = "Calibration error vs. Conductivity";
	/**
	 * These arrays are per instance and not final in content, because
	 * setupHeadingsWithCorrectUnits appends units to their entries in place. The order of the five
	 * headings must match the column switch in createCoreDataTable. The trailing "\n" leaves an
	 * empty third line that receives the unit, while the resistance heading already carries
	 * "(ohm)".
	 */
	private final String[] coreDataHeadings = new String[] { "Reference\nResistance\n(ohm)", "Reference\nConductivity\n",
			"Voltage\nRatio, V\n", "Measured\nConductivity\n", "Calibration\nError\n" };
	/**
	 * Only the last entry gets a unit suffix. The bath, voltage ratio, temperature and salinity
	 * headings keep their text as written.
	 */
	private final String[] bathDataHeadings = new String[] { "Bath\n ", "Voltage\nRatio\n",
			"Temperature\n(ITS-90)", "Salinity\n(PSS-78)", "Conductivity\n" };
	/**
	 * These labels are left non-final because the constructor appends the unit, for example
	 * "Conductivity (mS/cm)".
	 */
	private String plotXAxisLabel = "Conductivity ";
	private String plotYAxisLabel = "Error ";

	/**
	 * Formats axis tick values as whole numbers.
	 */
	public static class AxisFormat extends NumberFormat {

		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			Double numberDouble = number;
			return toAppendTo.append(numberDouble.intValue());
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(number);
		}

		@Override
		public java.lang.Number parse(String source, ParsePosition parsePosition) {
			return null;
		}
	}

	private static final String tempCorrectionPlotTitle = "Calibration error vs. Temperature";
	private static final String tempCorrectionPlotXAxisLabel = "Temperature (\u00b0C)";
	private String tempCorrectionPlotYAxisLabel = "Error ";

	/**
	 * This is the single data source for every table, plot and metadata string, and it is read
	 * each time a part is built.
	 */
	private final ConductivityCalibrationCertificateInformation calibrationInfo;

	public CCalXLSToPDFCertificate(ConductivityCalibrationCertificateInformation calibration) {
		super();
		calibrationInfo = calibration;
		// This must run exactly once per instance, since each call appends another unit suffix to
		// the same headings and labels.
		setupHeadingsWithCorrectUnits();
	}

	/**
	 * Produces a header row, one five-cell row per bath entry, and then a closing row with the
	 * cell constant. With an empty bath list, the table holds only the headings and the cell
	 * constant.
	 */
	private PdfPTable createBathDataTable() {

		float[] colsWidth = { 1f, 1f, 1f, 1f, 1f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(60);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		for (String heading : bathDataHeadings) {
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_10_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(2);
			table.addCell(title);
		}

		ArrayList<ConductivityCalibrationBathData> list = calibrationInfo.getBathData();
		String dataString;
		Paragraph p;
		Font font = TABLE_VALUE_SMALL_TEXT_8;
		for (ConductivityCalibrationBathData data : list) {
			// j walks the five columns in heading order. Because colsWidth has five entries, the
			// default branch is never reached.
			for (int j = 0; j < colsWidth.length; j++) {
				// The font is reset for every column so that the bath-name font chosen in case 0
				// does not carry over into the numeric cells.
				font = TABLE_VALUE_SMALL_TEXT_8;
				switch (j) {
				case 0:
					font = COEFFICIENT_SMALL_TEXT;
					dataString = data.getBathName();
					break;
				case 1:
					// Each column keeps its own precision. For example, a voltage ratio of
					// 0.123456789 prints as "0.1234568".
					dataString = String.format("%.7f", data.getVoltageRatio());
					break;
				case 2:
					dataString = String.format("%.5f", data.getTemperature());
					break;
				case 3:
					dataString = String.format("%.4f", data.getSalinity());
					break;
				case 4:
					dataString = String.format("%.4f", data.getConductivity());
					break;
				default:
					continue;
				}
				p = new Paragraph(dataString, font);
				PdfPCell cell = new PdfPCell(p);
				cell.setBorderWidth(0);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				table.addCell(cell);
			}
		}
		
		// For a cell constant of 1.23456789, this row reads "Cell Constant @T15S35 = 1.23457
		// 1/cm".
		p = new Paragraph(CELL_CONSTANT_LABEL + String.format("%.5f", calibrationInfo.getCellConstant()) + 
				CELL_CONSTANT_UNITS_LABEL, TABLE_VALUE_SMALL_TEXT_8);
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		// Spanning all five columns lets the cell constant fill its own full-width row below the
		// bath rows.
		cell.setColspan(colsWidth.length);
		table.addCell(cell);

		return table;
	}

	/**
	 * Sets a title spanning both columns, then the "C" coefficient block. The "X" correction block
	 * and the spacer before it are added only when the correction array is non-null and non-empty.
	 */
	private PdfPTable createCoefficientsTable() {
		float[] colsWidth = { 1f, 1.5f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		Paragraph tableHeading1 = new Paragraph("\n" + TABLE_TITLE, HELVETICA_10_BOLD);
		PdfPCell title1 = new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title1.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title1.setPaddingBottom(5);
		title1.setColspan(2);
		table.addCell(title1);
		
		addCoefficients(table, "C", calibrationInfo.getCoefficients());
		
		if(calibrationInfo.getCorrectionCoefficients() != null && calibrationInfo.getCorrectionCoefficients().length > 0) {
			addCoefficientSpacer(table, COEFFICIENT_SMALL_TEXT_8);
			addCoefficients(table, "X", calibrationInfo.getCorrectionCoefficients());
		}

		return table;
	}

	/**
	 * Builds one row per calibration point. The row count is the length of the calibration-error
	 * array, and every other array is indexed with the same i, so each must be at least that long.
	 */
	private PdfPTable createCoreDataTable() {
		float[] colsWidth = { 1f, 1f, 1f, 1f, 1f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		for (String heading : coreDataHeadings) {
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_10_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
			table.addCell(title);
		}

		String dataString;
		Paragraph p;
		ConductivityCalibrationData data = calibrationInfo.getData();
		Font font = TABLE_VALUE_SMALL_TEXT_8;
		for (int i = 0; i < data.getCalibrationError().length; i++) {
			for (int j = 0; j < colsWidth.length; j++) {
				switch (j) {
				case 0:
					// A NaN reference resistance prints as "open" instead of a number. A value of
					// 1000.0 prints as "1000.000".
					if (Double.isNaN(data.getReferenceResistance()[i])) {
						dataString = "open";
					} else {
						dataString = String.format("%.3f", data.getReferenceResistance()[i]);
					}
					break;
				case 1:
					dataString = String.format("%.4f", data.getReferenceConductivity()[i]);
					break;
				case 2:
					dataString = String.format("%.6f", data.getVoltageRatio()[i]);
					break;
				case 3:
					dataString = String.format("%.4f", data.getMeasuredConductivity()[i]);
					break;
				case 4:
					dataString = String.format("%.4f", data.getCalibrationError()[i]);
					break;
				default:
					dataString = "";
					break;
				}
				p = new Paragraph(dataString, font);
				PdfPCell cell = new PdfPCell(p);
				cell.setBorderWidth(0);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				table.addCell(cell);
			}
		}

		return table;
	}

	/**
	 * Plots calibration error against reference conductivity. The vertical axis is fixed at ±3 for
	 * freshwater and ±0.003 otherwise, so points outside that band fall off the chart.
	 */
	private Image createCoreResidualPlot() {
		int height = 140;
		double verticalRange = 0.003;
		double zero = 0.0;
		switch (calibrationInfo.getConductivityType()) {
		case FRESHWATER:
			verticalRange = 3;
			break;
		default:
			verticalRange = 0.003;
			break;
		}

		ConductivityCalibrationData data = calibrationInfo.getData();
		// With no temperature-correction data this is the only plot on the page, so it is drawn
		// taller: 200 instead of 140.
		if (calibrationInfo.getTempCorData() == null) {
			height = 200;
		}
		// create a dataset...
		XYSeries series = new XYSeries("Residuals");
		for (int i = 0; i < data.getCalibrationError().length; i++) {
			series.add(data.getReferenceConductivity()[i], data.getCalibrationError()[i]);
		}
		XYDataset xyDataset = new XYSeriesCollection(series);

		// setChartTheme is static in ChartFactory, so the legacy theme applies to every chart that
		// factory creates afterwards, not just this one.
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(plotTitle, // chart
																			// title
				plotXAxisLabel, // x axis label
				plotYAxisLabel, // y axis label
				xyDataset, // data
				PlotOrientation.VERTICAL, false, // include legend
				false, // tooltips
				false // urls
		);

		chart.setTitle(new TextTitle(plotTitle, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 12)));
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		XYPlot xyplot = (XYPlot) chart.getPlot();
		ValueAxis axisV = xyplot.getRangeAxis();
		// zero - verticalRange gives a band that is symmetric about zero, for example -0.003 to
		// 0.003 for marine data.
		axisV.setRange(zero - verticalRange, verticalRange);

		NumberAxis axisH = (NumberAxis) xyplot.getDomainAxis();
		// Conductivity ticks show as whole numbers through AxisFormat.
		axisH.setNumberFormatOverride(new AxisFormat());
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot.getRenderer();
		renderer.setShapesVisible(true);
		renderer.setShapesFilled(true);
		renderer.setSeriesVisible(0, false);
		renderer.setSeriesVisible(0, true);
		
        // The chart is rendered as vectors into a template 500 points wide and height tall.
        // Disposing the Graphics2D finishes the drawing before the template is wrapped as an
        // Image.
        PdfContentByte dc = docWriter.getDirectContent();
        PdfTemplate tp = dc.createTemplate(500, height);
        Graphics2D g2 = tp.createGraphics(500, height, new DefaultFontMapper());
        Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, height);
        chart.draw(g2, r2D, null);
        g2.dispose();
		
        Image image = null;
        
		// If wrapping fails, the exception message is logged and null is returned.
		try {
			image = Image.getInstance(tp);
			image.setAlignment(Chunk.ALIGN_CENTER);

		} catch (BadElementException e) {
			LOG.error(e.getMessage());

		}

		return image;

	}

	/**
	 * Holds a single centred cell containing an equation image loaded from a PDF resource in the
	 * images bundle. FileLocator resolves the resource path against that bundle.
	 */
	private PdfPTable createEquationTable() {
		float[] colsWidth = { 1f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(80);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		Bundle bundle = Activator.getDefault().getBundle();
		Path path = new Path("icons/factory/certificate/corr_cond.pdf");
		URL url = FileLocator.find(bundle, path, Collections.emptyMap());
		Image pEquation = null;
		try {
			pEquation = Image.getInstance(url);
		} catch (BadElementException e1) {
			LOG.error(e1.getMessage());
		} catch (MalformedURLException e1) {
			LOG.error(e1.getMessage());
		} catch (IOException e1) {
			LOG.error(e1.getMessage());
		}
		// The image is drawn at half its stored size and indented 10 from the left.
		pEquation.scalePercent(50);
		pEquation.setAlignment(Image.UNDERLYING);
		pEquation.setIndentationLeft(10);
		
		PdfPCell cell = new PdfPCell(pEquation);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);

		return table;
	}

	/**
	 * Places the core data table and the coefficients table side by side. The 10:3 widths give the
	 * data about 77% of the table, which is about 61.5% of the page at 80% table width.
	 */
	private PdfPTable createResultsTable() {
		float[] colsWidth = { 10f, 3f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(80);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		PdfPCell leftColumn = new PdfPCell();
		leftColumn.addElement(createCoreDataTable());
		leftColumn.setBorder(Rectangle.NO_BORDER);
		table.addCell(leftColumn);

		PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(Rectangle.NO_BORDER);
		table.addCell(rightColumn);

		return table;
	}

	/**
	 * Plots temperature-bath residuals against bath temperature after subtracting their mean, so
	 * only the spread around the average shows. For residuals 0.002 and 0.004 the mean is 0.003
	 * and the plotted points are -0.001 and 0.001.
	 */
	private Image createTemperatureResidualPlot() {

		// The vertical band is ±5 for freshwater and ±0.005 otherwise, which is wider than the
		// core plot's band.
		double verticalRange = 0.005;
		switch (calibrationInfo.getConductivityType()) {
		case FRESHWATER:
			verticalRange = 5;
			break;
		default:
			verticalRange = 0.005;
			break;
		}

		XYSeriesCollection xyDataset = new XYSeriesCollection();

		ConductivityCalibrationTemperatureCorrectionData data = calibrationInfo.getTempCorData();

		ArrayList<Double> values = new ArrayList<Double>();
		// The loop length comes from the measured-conductivity array, so the residual array must
		// be at least that long. The same applies to the temperature array in the plotting loop.
		for(int i=0; i<data.getMeasuredConductivityInTempBath().length; i++) {
			values.add(data.getResidualsInTempBath()[i]);
		}
		
		// Element 0 of the returned array is taken as the average of the residuals.
		Double mean = StandardDeviation.calculateAVGandSTD(values)[0];

		// create a dataset...
		XYSeries series = new XYSeries("Residuals");
		for (int i = 0; i < data.getMeasuredConductivityInTempBath().length; i++) {
			series.add(data.getBathTemperature()[i], data.getResidualsInTempBath()[i] - mean);
		}
		xyDataset.addSeries(series);
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(tempCorrectionPlotTitle, // chart
																					// title
			tempCorrectionPlotXAxisLabel, // x axis label
			tempCorrectionPlotYAxisLabel, // y axis label
			xyDataset, // data
			PlotOrientation.VERTICAL, false, // include legend
			false, // tooltips
			false // urls
		);

		chart.setTitle(new TextTitle(tempCorrectionPlotTitle, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 12)));
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		XYPlot xyplot = (XYPlot) chart.getPlot();
		ValueAxis axisV = xyplot.getRangeAxis();
		axisV.setRange(-verticalRange, verticalRange);

		NumberAxis axisH = (NumberAxis) xyplot.getDomainAxis();
		axisH.setNumberFormatOverride(new AxisFormat());
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot.getRenderer();
		renderer.setShapesVisible(true);
		renderer.setShapesFilled(true);
		renderer.setSeriesVisible(0, false);
		renderer.setSeriesVisible(0, true);

        PdfContentByte dc = docWriter.getDirectContent();

        // The fixed height of 140 matches the core plot's height in the case where both plots are
        // shown.
        PdfTemplate tp = dc.createTemplate(500, 140);
        Graphics2D g2 = tp.createGraphics(500, 140, new DefaultFontMapper());
        Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, 140);
        chart.draw(g2, r2D, null);
        g2.dispose();
        g2.dispose();

		Image image = null;
		
		try {
			image = Image.getInstance(tp);
			image.setAlignment(Chunk.ALIGN_CENTER);

		} catch (BadElementException e) {
			LOG.error(e.getMessage());

		}

		return image;

	}

	@Override
	protected String getCalibrationID() {
		return null;
	}

	/**
	 * Assembles the page body in order: results, equation, bath data, then the core plot. The
	 * temperature plot is added only when temperature-correction data exist, which is also the
	 * case that shrinks the core plot to 140. Each of the three tables has 10 points of spacing
	 * after it.
	 */
	@Override
	protected Paragraph getCalibrationInfo() {
		Paragraph calibrationParagraph = new Paragraph();
		calibrationParagraph.setFont(HELVETICA_10_BOLD);
		PdfPTable table = createResultsTable();
		table.setSpacingAfter(10);
		calibrationParagraph.add(table);

		table = createEquationTable();
		table.setSpacingAfter(10);
		calibrationParagraph.add(table);

		table = createBathDataTable();
		table.setSpacingAfter(10);
		calibrationParagraph.add(table);

		calibrationParagraph.add(createCoreResidualPlot());
		if(calibrationInfo.getTempCorData() != null) {
			calibrationParagraph.add(createTemperatureResidualPlot());
		}
		return calibrationParagraph;
	}

	@Override
	protected String getFileName() {
		return calibrationInfo.getFileName();
	}

	/**
	 * Builds two centred bold lines: the marketing name followed by the serial number, then the
	 * reference instruments after "References: ".
	 */
	@Override
	protected Paragraph getInstrumentInfo() {
		String loggerInfo = calibrationInfo.getMarketingName() + //
				"    s/n: " + calibrationInfo.getSerialNumber() + "\n" + //
				REFERENCE_LABEL + calibrationInfo.getReferenceInstruments();
		Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_10_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(10);
		return loggerInfoParagraph;
	}

	@Override
	protected long getMeasurementDate() {
		return calibrationInfo.getMeasurementDate();
	}

	@Override
	protected String getMetadataTitle() {
		// The metadata title and getSubject return the same serial-based string.
		return calibrationInfo.getSerialNumber() + " conductiity calibration";
	}

	@Override
	public String getOperator() {
		return calibrationInfo.getOperator();
	}

	/**
	 * Returns zero, so no extra space is added before the calibration date.
	 */
	@Override
	public float getSpacingBeforeCalibrationDate() {
		return 0;
	}

	@Override
	protected String getSubject() {
		return calibrationInfo.getSerialNumber() + " conductiity calibration";
	}

	@Override
	protected String getTitle() {
		return TITLE_TEXT;
	}

	/**
	 * Only FRESHWATER selects uS/cm; every other conductivity type falls through to mS/cm.
	 */
	private String getUnits() {
		switch (calibrationInfo.getConductivityType()) {
		case FRESHWATER:
			return FRESHWATER_UNITS;
		default:
			return MARINE_UNITS;
		}
	}

	/**
	 * Appends the unit to core headings 1, 3 and 4, to the bath conductivity heading, and to the
	 * three axis labels. Core heading 0 already has ohm and the voltage ratio has no unit. For
	 * example, "Reference\nConductivity\n" becomes "Reference\nConductivity\n(mS/cm)".
	 */
	private void setupHeadingsWithCorrectUnits() {
		coreDataHeadings[1] += "(" + getUnits() + ")";
		coreDataHeadings[4] += "(" + getUnits() + ")";
		coreDataHeadings[3] += "(" + getUnits() + ")";
		bathDataHeadings[4] += "(" + getUnits() + ")";
		plotXAxisLabel += "(" + getUnits() + ")";
		plotYAxisLabel += "(" + getUnits() + ")";
		tempCorrectionPlotYAxisLabel += "(" + getUnits() + ")";
	}
}
