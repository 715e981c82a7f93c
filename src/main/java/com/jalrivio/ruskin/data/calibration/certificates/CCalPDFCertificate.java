/*
 * Builds the PDF certificate for a conductivity core calibration from an RSKDataset by filling the
 * base certificate's hooks with instrument text, a results section and residual plots. The
 * constructor reads the calibration information from the dataset. It then appends the channel's
 * units (uS/cm for freshwater, mS/cm otherwise) to the table headings and plot labels.
 * getCalibrationInfo assembles the body: a results table with the linearity and salinity bath
 * tables on the left and coefficients on the right, then the description, the
 * error-vs-conductivity plot and, when temperature correction is required, an error-vs-temperature
 * plot. Charts are drawn with JFreeChart into templates from the base class's docWriter, and
 * getBytes stamps an equation graphic, chosen by the calibration's equation name, onto the
 * finished bytes.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ResistorLoopInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.SalinityBathInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.TemperatureCorrectionInformation;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.apache.log4j.Logger;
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

/**
 * Implementation of PDFCertificate for Conductivity core calibrations. Contains
 * all the calibration information available to the user.
 */
public class CCalPDFCertificate extends PDFCertificate {
	
	
	/**
	 * Tick-label format for the plots' horizontal axes that prints whole numbers only: a double is
	 * truncated toward zero by intValue, so 12.7 prints as "12" and -0.5 as "0", and a long is
	 * appended unchanged.
	 */
	public static class AxisFormat extends NumberFormat {
		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo,
				FieldPosition pos) {
			Double numberDouble = number;
			return toAppendTo.append(numberDouble.intValue());
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo,
				FieldPosition pos) {
			return toAppendTo.append(number);
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return null;
		}
		
	}

	private static final Logger LOG = Logger.getLogger(CCalPDFCertificate.class);
	
	private static final String TITLE_TEXT = "Conductivity Calibration Certificate"; //$NON-NLS-1$
	private static final String CELL_CONSTANT_LABEL = "Cell Constant @T15S35 = "; //$NON-NLS-1$
	private static final String CELL_CONSTANTS_UNIT_LABEL = " 1/cm"; //$NON-NLS-1$
	private static final String REFERENCE_LABEL = "References: "; //$NON-NLS-1$
	private static final String TABLE_TITLE= "Coefficients"; //$NON-NLS-1$
	private static final String FRESHWATER_UNITS = "uS/cm";
	private static final String MARINE_UNITS = "mS/cm";
	private static final String PLOT_TITLE = "Calibration error vs. Conductivity";
	private static final String TEMP_CORRECTION_PLOT_TITLE = "Calibration error vs. Temperature";
	private static final String TEMP_CORRECTION_PLOT_X_AXIS_LABEL = "Temperature (\u00b0C)";
	
	/**
	 * Instance arrays rather than static ones, because setupHeadingsWithCorrectUnits rewrites
	 * entries in place; each heading ends with a newline so the appended unit lands on its own
	 * line.
	 */
	private final String[] coreDataHeadings = {
			"Reference\nResistance\n(ohm)",
			"Reference\nConductivity\n",
			"Voltage\nRatio, V\n",
			"Measured\nConductivity\n",
			"Calibration\nError\n"
	};
	
	private final String[] bathDataHeadings = {
			"Bath\n ",
			"Voltage\nRatio\n",
			"Temperature\n(ITS-90)",
			"Salinity\n(PSS-78)",
			"Conductivity\n"
	};
	
	/**
	 * Completed with the unit in parentheses by setupHeadingsWithCorrectUnits, for example
	 * "Conductivity (mS/cm)".
	 */
	private String plotXAxisLabel = "Conductivity "; //$NON-NLS-1$
	private String plotYAxisLabel = "Error ";
	
	/**
	 * The calibration information.
	 */
	protected final ConductivityCalibrationInformation calibrationInfo;
	
	/**
	 * The L2 dataset containing the calibration information.
	 */
	private final RSKDataset dataset;

	/**
	 * Constructs and returns a conductivity core calibration formatted
	 * certificate from the provided RSKDataset.
	 * 
	 * @param dataset
	 *            The RSKDataset.
	 */
	public CCalPDFCertificate(RSKDataset dataset) {
		// The dataset and calibrationInfo must be assigned before setupHeadingsWithCorrectUnits
		// runs, since getUnits reads both through isFreshWaterConductivity.
		this.dataset = dataset;
		calibrationInfo = dataset.getConductivityCalibrationInformation().getCalibrationInfo();
		setupHeadingsWithCorrectUnits();
	}

	

	/**
	 * Adds the equation to the certificate.
	 * 
	 * @param bytes
	 *            the certificate in bytes
	 * @return the new certificate bytes
	 */
	protected byte[] addEquation(byte[] bytes) {
		// The equation name picks which graphic and offsets are passed to the base overload; any
		// other name returns the bytes unchanged. Switching on a null String throws
		// NullPointerException, so the equation must be set.
		String equation = calibrationInfo.getCalibration().getEquation();
		switch (equation) {
		case "corr_cond1":
			return addEquation(bytes, "icons/factory/certificate/corr_cond1.pdf", -60, -175);
		case "corr_cond2":
			return addEquation(bytes, "icons/factory/certificate/corr_cond2.pdf", -20, -170);
		case "corr_cond3":
			return addEquation(bytes, "icons/factory/certificate/corr_cond3.pdf", -20, -170);
		case "corr_cond":
			return addEquation(bytes, "icons/factory/certificate/corr_cond.pdf", 60, -170);
		default:
			return bytes;	
		}
	}
	
	private void addSalinityBathToTable(SalinityBathInformation data, PdfPTable table) {
		// Writes exactly one row by iterating over the table's column count; column 0 is the bath
		// name in the coefficient font, columns 1 to 4 are numbers, and any further column would
		// get an empty cell.
		for (int i = 0; i < table.getNumberOfColumns(); i++) {
			Font font = TABLE_VALUE_SMALL_TEXT_8;
			String dataString = ""; //$NON-NLS-1$
			if (i == 0) {
				font = COEFFICIENT_SMALL_TEXT;
				dataString = data.getBathName();
			} else if (i == 1) {
				// String.format uses the JVM default locale, so the decimal separator in these
				// cells follows it.
				dataString = String.format("%.7f", data.getMeasuredVoltageRatio()); 
			} else if (i == 2) {
				dataString = String.format("%.5f", data.getBathTemperature()); 
			} else if (i == 3) {
				dataString = String.format("%.4f", data.getReferenceSalinity());}
			else if (i == 4) {
				dataString = String.format("%.4f", data.getReferenceConductivity());
			}
			Paragraph p = new Paragraph(dataString, font);
			PdfPCell cell = new PdfPCell(p);
			cell.setBorderWidth(0);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(cell);
		}
	}
	
	private PdfPTable createBathDataTable() {
		// Five equal columns, matching the five entries of bathDataHeadings so each heading and
		// bath value fills one row.
		float[] colsWidth = {1,1,1,1,1}; 
		PdfPTable table = new PdfPTable(colsWidth);
		table.setSpacingAfter(10);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(0);

		for (String heading : bathDataHeadings) {
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_8_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(2);
			table.addCell(title);
		}
		
		// Two data rows, the T15 bath followed by the T25 bath, each written by
		// addSalinityBathToTable.
		addSalinityBathToTable(calibrationInfo.getSalinityBathT15(),table);
		addSalinityBathToTable(calibrationInfo.getSalinityBathT25(),table);
		
		
		// Closing row with the cell constant to five decimals, spanning all five columns through
		// setColspan.
		Paragraph p = new Paragraph(CELL_CONSTANT_LABEL+ String.format("%.5f", calibrationInfo.getCellConstant())+CELL_CONSTANTS_UNIT_LABEL, TABLE_VALUE_SMALL_TEXT_8);
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setColspan(colsWidth.length);
		table.addCell(cell);

		// This replaces the 10-point spacing set above, so the table is followed by 40 points.
		table.setSpacingAfter(40);
		return table;
	}
	
	/**
	 * Creates the coefficients table.
	 * 
	 * @return the coefficients table
	 */
	protected PdfPTable createCoefficientsTable() {
		
		// Two columns in a 1:2 ratio; the heading spans both, and the rows added by the base
		// helpers fill the pair.
		float[] colsWidth = { 1, 2 }; 
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(0);
		Paragraph tableHeading = new Paragraph(TABLE_TITLE, HELVETICA_10_BOLD);
		PdfPCell title = new PdfPCell(tableHeading);
		title.setBorderWidth(0);
		title.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title.setPaddingBottom(5);
		title.setColspan(2);
		table.addCell(title);
		
		addCoreCoefficients(table, calibrationInfo.getCalibration());
		
		// The "X" label and the correction coefficients are passed to the base helper after the
		// core coefficients, so they appear below them.
		addCoefficients(table, "X", calibrationInfo.getCalibration().getCorrectionCoefficients()); //$NON-NLS-1$

		return table;
	}
	

	private PdfPTable createCoreDataTable() {
		float[] colsWidth = {1,1,1,1,1}; 
		PdfPTable table = new PdfPTable(colsWidth);
		table.setSpacingAfter(10);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(0);

		for (String heading : coreDataHeadings) {
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_8_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
			table.addCell(title);
		}
		
		// One row per enabled linearity plateau, in the order the calibration information returns
		// them; with no plateaus the table holds only the headings.
		for (ResistorLoopInformation linearity : calibrationInfo.getEnabledLinearityPlateaus()) {

			for (int columnIndex = 0; columnIndex < table.getNumberOfColumns(); columnIndex++) { 
				String dataString = ""; //$NON-NLS-1$
				if (columnIndex == 0) {
					// A resistance equal to Double.MAX_VALUE or to Float.MAX_VALUE (widened to
					// double) is printed as "open" instead of a number; for example, 1000.0 prints
					// as "1000.000".
					if (linearity.getReferenceResistance() != Double.MAX_VALUE && linearity.getReferenceResistance() != Float.MAX_VALUE) {
						dataString = String.format("%.3f", linearity.getReferenceResistance()); 
					} else {
						dataString = "open";
					}
					
				} else if (columnIndex == 1) {
					dataString = String.format("%.4f", linearity.getReferenceConductivity()); 
				} else if (columnIndex == 2) {
					dataString = String.format("%.6f", linearity.getMeasuredVoltageRatio()); 
				} else if (columnIndex == 3) {
					dataString = String.format("%.4f", linearity.getCalculatedConductivity()); 
				} else if (columnIndex == 4) {
					dataString = String.format("%.4f", linearity.getResiduals()); 
				}

				Paragraph p = new Paragraph(dataString, TABLE_VALUE_SMALL_TEXT_8);
				PdfPCell cell = new PdfPCell(p);
				cell.setBorderWidth(0);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				// With an extended linearity range, each cell's top and bottom padding is cut to
				// 0.5 points.
				if(calibrationInfo.hasExtendedLinearityRange()) {
					cell.setPaddingTop(0.5f);
					cell.setPaddingBottom(0.5f);
				}
				table.addCell(cell);
			}
		}
		

		return table;
	}
	
	private Image createCoreResidualPlot() {

		int height = getPlotHeight();
		// These are the same span in either unit: 3 uS/cm equals 0.003 mS/cm. Because the range is
		// fixed, residuals beyond it fall outside the drawn area.
		double verticalRange = isFreshWaterConductivity() ? 3.00 : 0.003;
		
		// Residuals vs. conductivity plot
		XYDataset xyDataset = new XYSeriesCollection(getLinearityResidualSeries());
		// setChartTheme is static in JFreeChart, so this sets the theme for every chart created
		// afterwards, not only this one.
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(
				PLOT_TITLE, 
				plotXAxisLabel, 
				plotYAxisLabel, 
				xyDataset, 
				PlotOrientation.VERTICAL, 
				false,
				false, 
				false); 
		chart.setTitle(new TextTitle(PLOT_TITLE, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 12))); //$NON-NLS-1$
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		
		XYPlot xyplot = (XYPlot) chart.getPlot();
		ValueAxis axisV = xyplot.getRangeAxis();
		axisV.setRange(0-verticalRange, verticalRange);
		
		NumberAxis axisH = (NumberAxis)xyplot.getDomainAxis();
		axisH.setNumberFormatOverride(new AxisFormat());
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		xyplot.setRenderer(renderer);
		
		// Draws the chart as vector graphics into a 500-point-wide template from the base class's
		// docWriter, so this must run while that writer is open.
		PdfContentByte dc = docWriter.getDirectContent();
		PdfTemplate tp = dc.createTemplate(500, height);
		Graphics2D g2 = tp.createGraphics(500, height, new DefaultFontMapper());
		Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, height);
		chart.draw(g2, r2D, null);
		g2.dispose();
		
		// Stays null if the template cannot be wrapped as an image; the error message is logged
		// and null is returned.
		Image image = null;
		try {
			image = Image.getInstance(tp);
			image.setAlignment(Element.ALIGN_CENTER);
		} catch (BadElementException e) {
			LOG.error(e.getMessage());
		}

		return image;
	}
	

	private PdfPTable createResultsTable() {
		// Left cell three times the width of the right: the linearity and bath tables are stacked
		// on the left, and the coefficients table is on the right.
		float[] colsWidth = { 3, 1};
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(0);
		PdfPCell leftColumn = new PdfPCell();
		leftColumn.addElement(createCoreDataTable());
		leftColumn.addElement(createBathDataTable());
		leftColumn.setBorder(0);
        table.addCell(leftColumn);
        PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(0);
        table.addCell(rightColumn);
		return table;
	}
	
	private Image createTemperatureResidualPlot() {

		int height = getPlotHeight();
		// Unlike the conductivity plot, the range here depends on the data; see
		// getVerticalRangeOfTemperaturePlot.
		double verticalRange = getVerticalRangeOfTemperaturePlot();
		
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		TemperatureCorrectionInformation[] temperaturePoints = calibrationInfo.getTemperatureCalibrationPoints();
		// JFreeChart's XYSeries sorts points by x by default, so the line joins the points in
		// order of bath temperature rather than array order.
		XYSeries series = new XYSeries("Residuals"); //$NON-NLS-1$
		for (TemperatureCorrectionInformation point : temperaturePoints) {
			series.add(point.getBathTemperature(), point.getResidual());
		}
		xyDataset.addSeries(series);
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(
				TEMP_CORRECTION_PLOT_TITLE, 
				TEMP_CORRECTION_PLOT_X_AXIS_LABEL, 
				plotYAxisLabel, 
				xyDataset, 
				PlotOrientation.VERTICAL, 
				false,
				false, 
				false); 
		chart.setTitle(new TextTitle(TEMP_CORRECTION_PLOT_TITLE, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 12))); //$NON-NLS-1$
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		
		XYPlot xyplot = (XYPlot) chart.getPlot();
		ValueAxis axisV = xyplot.getRangeAxis();
		axisV.setRange(0-verticalRange, verticalRange);
		NumberAxis axisH = (NumberAxis)xyplot.getDomainAxis();
		axisH.setNumberFormatOverride(new AxisFormat());
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		xyplot.setRenderer(renderer);
		PdfContentByte dc = docWriter.getDirectContent();
		PdfTemplate tp = dc.createTemplate(500, height);
		Graphics2D g2 = tp.createGraphics(500, height, new DefaultFontMapper());
		Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, height);
		chart.draw(g2, r2D, null);
		g2.dispose();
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
	public byte[] getBytes() {
		// The base class renders the document first; the equation graphic is then applied to the
		// finished bytes.
		byte[] bytes = super.getBytes();
		
		bytes = addEquation(bytes);
		
		return bytes;
	}

	@Override
	protected String getCalibrationID() {
		return null;
	}

	@Override
	protected Paragraph getCalibrationInfo() {
		// One column: the results table occupies the first row and the description the second.
		float[] colsWidth = { 1 };
		
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(0);
		table.addCell(createResultsTable());
		table.addCell(getDescription());
		
		Paragraph p = new Paragraph();

		p.setFont(HELVETICA_8_NORMAL);
		p.add(table);
		p.add(createCoreResidualPlot());
		// The temperature plot is added only for calibrations that require correction;
		// getPlotHeight returns a smaller height in that case.
		if (calibrationInfo.getCalibration().isCorrectionRequired()) {
			p.add(createTemperatureResidualPlot());	
		}
		
		return p;
	}


	protected PdfPTable getDescription() {
		float[] colsWidth = {1}; 
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(60);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(0);
		table.addCell(new Paragraph(calibrationInfo.getDescription(), HELVETICA_8_NORMAL));
		return table;
	}
	
	@Override
	protected String getFileName() {
		return dataset.getFilename();
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		// Two centred lines: the marketing name and the logger serial, then the reference
		// instruments.
		String loggerInfo = (calibrationInfo.getMarketingName() + "    s/n: " + dataset.getLoggerSerial().toString() + "\n" + REFERENCE_LABEL + calibrationInfo.getReferenceInstruments());
		Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_10_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(10);
		return loggerInfoParagraph;
	}
	
	
	/**
	 * Each point is the reference conductivity against its residual, taken from the same enabled
	 * plateaus as the rows of the core data table.
	 */
	private XYSeries getLinearityResidualSeries() {
		XYSeries series = new XYSeries("Residuals"); //$NON-NLS-1$

		for (ResistorLoopInformation linearity : calibrationInfo.getEnabledLinearityPlateaus()) {
			series.add( linearity.getReferenceConductivity(), linearity.getResiduals());
		}
		return series;
	}

	
	@Override
	protected long getMeasurementDate() {
		return dataset.getLoggingStart(); 
	}

	@Override
	protected String getMetadataTitle() {
		return dataset.getLoggerSerial() + " conductiity calibration"; 
	}

	@Override
	public String getOperator() {
		return RuntimeOptions.getOperator();
	}
	
	/**
	 * Returns the height of the plot.
	 * @return the height of the plot.
	 */
	protected int getPlotHeight() {
		// 140 points when a second plot follows, 200 points when the conductivity plot is the only
		// one.
		return calibrationInfo.getCalibration().isCorrectionRequired() ? 140 : 200;
	}

	@Override
	public float getSpacingBeforeCalibrationDate() {
		return 0;
	}
	
	@Override
	protected String getSubject() {
		return dataset.getLoggerSerial() + " conductiity calibration";
	}
	
	@Override
	protected String getTitle() {
		return TITLE_TEXT;
	}


	private String getUnits() {
		return isFreshWaterConductivity() ? FRESHWATER_UNITS : MARINE_UNITS;
	}
	
	/**
	 * Freshwater uses a fixed ±5.0. For marine, the largest absolute residual, with 0.005 as the
	 * floor, is rounded up to three decimals. For example, residuals 0.0041 and -0.0062 give
	 * 0.0062, which becomes 0.007; if all residuals are smaller than 0.005, the range stays 0.005.
	 */
	private double getVerticalRangeOfTemperaturePlot() {
		
		if (isFreshWaterConductivity()) {
			return 5.0;
		}
		double max = 0.005;
		for (TemperatureCorrectionInformation point : calibrationInfo.getTemperatureCalibrationPoints()) {
			max = Math.max(max, Math.abs(point.getResidual()));
		}
		DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setRoundingMode(RoundingMode.CEILING);
		// The value is parsed back from text, so the format uses root-locale symbols with "." as
		// the decimal separator.
		return Double.parseDouble(df.format(max));
	}

	private boolean isFreshWaterConductivity() {
		// The channel at the calibration's channel index decides the units and plot ranges
		// throughout the certificate.
		return dataset.getChannel(calibrationInfo.getChannelIndex()).isFreshWaterConductivityChannel();
	}


	/**
	 * Appends "(uS/cm)" or "(mS/cm)" to the three conductivity columns, the bath conductivity
	 * column and both plot labels. For example, "Calibration\nError\n" becomes
	 * "Calibration\nError\n(mS/cm)". It must run only once per instance, because a second call
	 * would append the unit again.
	 */
	private void setupHeadingsWithCorrectUnits() {
		String conductivityHeading = coreDataHeadings[1];
		coreDataHeadings[1] = conductivityHeading +"("+getUnits()+")";
		String measuredHeading = coreDataHeadings[3];
		coreDataHeadings[3] = measuredHeading +"("+getUnits()+")";
		String errorHeading = coreDataHeadings[4];
		coreDataHeadings[4] = errorHeading +"("+getUnits()+")";
		String bathConductivityHeading = bathDataHeadings[4];
		bathDataHeadings[4] = bathConductivityHeading +"("+getUnits()+")";
		plotXAxisLabel += "("+ getUnits()+")";
		plotYAxisLabel += "("+ getUnits()+")";
		
	}
	
}
