/*
 * Builds the radiometer calibration certificate by filling in the PDFCertificate hooks from an
 * RSKDataset and a RadiometerCalibrationModel. getCalibrationInfo puts a results table first:
 * per-temperature correction data on the left, and C and X coefficients on the right. Below it
 * comes a JFreeChart plot of calibration error against temperature, drawn onto a PDF template and
 * wrapped as an Image. Because the plot draws through the inherited docWriter's direct content,
 * docWriter must be non-null when getCalibrationInfo runs. getBytes takes the bytes rendered by
 * the base class and overlays an equation graphic from a bundled PDF.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.jalrivio.ruskin.calibration.radiometer.RadiometerCalibrationModel;
import com.jalrivio.ruskin.calibration.radiometer.RadiometerTemperatureCorrectionInformation;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.awt.Color;
import java.awt.Font;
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
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class RadiometerCalibrationCertificate extends PDFCertificate {
	private static final Logger LOG = Logger.getLogger(RadiometerCalibrationCertificate.class);
	
	/**
	 * Formats temperature-axis tick labels as whole numbers: a double is truncated toward zero
	 * through intValue, so 12.7 prints as 12 and -0.5 prints as 0.
	 */
	public static class AxisFormat extends NumberFormat
	{
		private static final long serialVersionUID = 1L;

		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) 
		{
			Double numberDouble = number;
			return (toAppendTo.append(numberDouble.intValue()));
		}

		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) 
		{
			return (toAppendTo.append(number));
		}

		public Number parse(String source, ParsePosition parsePosition) 
		{
			// TODO Do we need to do anything here?
			return null;
		}
	}

	private static final String TITLE_TEXT = "Radiometer Calibration Certificate";
	
	/**
	 * Each "\n" stacks a heading over several lines; the order must match the column branches in
	 * createCorrectionDataTable (0 temperature, 1 voltage ratio, 2 measured voltage, 3 error).
	 */
	private final String[] correctionDataHeadings = new String[]{"Temperature\n(ITS-90)", "Voltage\nRatio\n", "Measured\nVoltage\n","Calibration\nError(v)\n"} ;
	private String plotYAxisLabel = "Error (v) ";
	
	private static final String TABLE_TITLE = "Coefficients";
	private static final String TEMP_CORRECTION_PLOT_TITLE = "Calibration error vs. Temperature";
	private static final String TEMP_CORRECTION_PLOT_X_AXIS_LABEL = "Temperature (\u00B0C)";
	
	/**
	 * Supplies the instrument name, both coefficient sets and the temperature calibration points
	 * shown in the table and plot.
	 */
	protected final RadiometerCalibrationModel model;
	/**
	 * Supplies the file name, logger serial and logging start used for metadata and the instrument
	 * line.
	 */
	private final RSKDataset dataset;
	
	public RadiometerCalibrationCertificate(RSKDataset dataset, 
			RadiometerCalibrationModel model) {
		this.dataset = dataset;
		this.model = model;
	}

	/**
	 * Post-processes finished certificate bytes, passing the bundled equation PDF and the
	 * placement values 20 and -100 to the inherited overload.
	 */
	protected byte[] addEquation(byte[] bytes) {
		return addEquation(bytes,
			"icons/factory/certificate/corr_irr.pdf",
			20,
			-100);
	}

	/**
	 * Makes a two-column table where the value column is twice the label width. A right-aligned
	 * title cell spans both columns, and the inherited addCoefficients then appends core
	 * coefficients under prefix "C" and correction coefficients under "X".
	 */
	protected PdfPTable createCoefficientsTable()  {
		float[] colsWidth = new float[] {1f, 2f};
		PdfPTable table = new PdfPTable(colsWidth);
		
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		Paragraph tableHeading1 = new Paragraph(TABLE_TITLE, HELVETICA_10_BOLD);
		PdfPCell title = new PdfPCell(tableHeading1);
		title.setBorderWidth(0);
		title.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title.setPaddingBottom(5);
		
		title.setColspan(2);
		table.addCell(title);
		
		addCoefficients(table, "C", model.getCalibration().getCoreCoefficients());
		addCoefficients(table, "X", model.getCalibration().getCorrectionCoefficients());
		return table;
	}

	
	/**
	 * Makes one heading row, then one row per temperature calibration point in model order, with
	 * every column equal in width.
	 */
	private PdfPTable createCorrectionDataTable() {
		final float[] colsWidth = new float[] {1f, 1f, 1f, 1f};
		PdfPTable table = new PdfPTable(colsWidth);
		
		table.setSpacingAfter(10F);
		table.setWidthPercentage(90f);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		for(final String heading : correctionDataHeadings) {
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_8_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
			
			table.addCell(title);
		}
		
		for(final RadiometerTemperatureCorrectionInformation plateau : model.getTemperatureCalibrationPoints()) {
			// Walking the column index up to getNumberOfColumns gives each point exactly four
			// cells, so rows stay aligned with the headings.
			for(int column = 0; column < table.getNumberOfColumns(); column++) {
				String dataString = "";
				if(column == 0) {
					// Decimal places are 3 for temperature, 7 for ratio and 9 for voltage and
					// error, so 25.0 prints as "25.000". String.format uses the default locale, so
					// the decimal mark may be a comma.
					dataString = String.format("%.3f", plateau.getReferenceValue());
				} else if(column == 1) {
					dataString = String.format("%.7f", plateau.getVoltageRatio());
				} else if(column == 2) {
					dataString = String.format("%.9f", plateau.getCalculatedValue());
				} else if(column == 3) {
					dataString = String.format("%.9f", plateau.getResidual());
				}
				
				Paragraph p = new Paragraph(dataString, TABLE_VALUE_SMALL_TEXT_8);
				PdfPCell cell = new PdfPCell(p);
				cell.setBorderWidth(0);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				
				table.addCell(cell);
			}
		}
		
		// Replaces the 10-point value set above, so the table ends with 80 points of space before
		// what follows.
		table.setSpacingAfter(80F);
		
		return table;
	}

	/**
	 * Puts the correction table and the coefficients table side by side in a 3:1 width split, each
	 * nested in a borderless cell.
	 */
	private PdfPTable createResultsTable() {
		float[] colsWidth = new float[] {3f, 1f};
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		PdfPCell leftColumn = new PdfPCell();
		leftColumn.addElement(createCorrectionDataTable());
		leftColumn.setBorder(Rectangle.NO_BORDER);
		table.addCell(leftColumn);
		
		PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(Rectangle.NO_BORDER);
		table.addCell(rightColumn);
		
		return table;
	}

	private Image createTemperatureResidualPlot() {
		final int height = getPlotHeight();
	
		// Stores the half-range in the inherited verticalRange field; the y-axis then runs from
		// its negative to its positive so zero sits in the middle.
		verticalRange = getVerticalRangeOfTemperaturePlot();
		final XYSeriesCollection xyDataset = new XYSeriesCollection();
		xyDataset.addSeries(generateCorrectionResidualsSeries());
		
	    // setChartTheme is static, so the legacy theme also applies to later ChartFactory charts
	    // in the same JVM.
	    ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
	    // The three false flags turn off the legend, tooltips and URLs.
	    final JFreeChart chart = ChartFactory.createXYLineChart(TEMP_CORRECTION_PLOT_TITLE,
																TEMP_CORRECTION_PLOT_X_AXIS_LABEL,
	                                                            plotYAxisLabel,
	                                                            xyDataset,
	                                                            PlotOrientation.VERTICAL,
	                                                            false,
	                                                            false,
	                                                            false);

	    chart.setTitle(new TextTitle(TEMP_CORRECTION_PLOT_TITLE, new Font("Helvetica", Font.BOLD, 12)));
	    chart.setBackgroundPaint(Color.white);
	    chart.setBorderVisible(false);

	    final XYPlot xyplot = (XYPlot) chart.getPlot();
	    final ValueAxis axisV = xyplot.getRangeAxis();
	    axisV.setRange(0 - verticalRange, verticalRange);
	    final NumberAxis axisH = (NumberAxis) xyplot.getDomainAxis();
	    // Temperature ticks show as integers through AxisFormat.
	    axisH.setNumberFormatOverride(new AxisFormat());

	    // Passing true twice makes each residual drawn as a marker and joined by a line.
	    @SuppressWarnings("deprecation")
		final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
	    
	    xyplot.setRenderer(renderer);

	    // The chart is drawn 500 points wide and getPlotHeight() high into a template.
	    // DefaultFontMapper maps AWT fonts to PDF fonts, and drawing must finish before the
	    // template is wrapped as an Image.
	    final PdfContentByte dc = docWriter.getDirectContent();
	    final PdfTemplate tp = dc.createTemplate(500, height);
	    final Graphics2D g2 = tp.createGraphics(500, height, new DefaultFontMapper());
	    final Rectangle2D r2D = new Rectangle2D.Double(0,0,500, height);
	    chart.draw(g2, r2D, null);
	    g2.dispose();
	    g2.dispose();
	    
	    // If the template cannot be wrapped, the error is logged and null is returned to
	    // getCalibrationInfo.
	    Image image = null;
	    try
	    {
	    	image = Image.getInstance(tp);
	    	image.setAlignment(Element.ALIGN_CENTER);
	    }
	    catch (final BadElementException e)
	    {
	    	LOG.error(e.getMessage());
	    }
	    
		return image;
	}

	@Override
	public byte[] getBytes() {
		final byte[] bytes = super.getBytes();
		return addEquation(bytes);
	}

	@Override
	protected String getCalibrationID() {
		return null;
	}

	@Override
	protected Paragraph getCalibrationInfo() {
		final float[] colsWidth = new float[] { 1f };
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		table.addCell(createResultsTable());
		
		Paragraph p = new Paragraph();
		p.setFont(HELVETICA_8_NORMAL);
		p.add(table);
		p.add(createTemperatureResidualPlot());
		
		return p;	
	}

	@Override
	protected String getFileName() {
		return dataset.getFilename();		
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		String loggerInfo = model.getInstrumentName() + "    s/n: " + dataset.getLoggerSerial().toString() + "\n";
		Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_10_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(10f);
		return loggerInfoParagraph;
	}

	/**
	 * Points are (reference temperature, residual). XYSeries built from a key alone sorts by x, so
	 * the line joins points in temperature order whatever the model order.
	 */
	private XYSeries generateCorrectionResidualsSeries() {
			XYSeries series = new XYSeries("Residuals");
			for(final RadiometerTemperatureCorrectionInformation plateau : model.getTemperatureCalibrationPoints()) {
				series.add(plateau.getReferenceValue(), plateau.getResidual());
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
	 * Subclasses can override this to change the template height; the width stays fixed at 500.
	 */
	protected int getPlotHeight() {
		return 200;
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

	/**
	 * Starts from a floor of 0.000015 so the axis never collapses, takes the largest absolute
	 * residual, and rounds it up to six decimals. For example, a residual of -0.0000213 gives
	 * 0.0000213, which formats as "0.000022". With no points the result is 0.000015.
	 */
	private double getVerticalRangeOfTemperaturePlot() {
		double max = 0.000015;
		
		for(final RadiometerTemperatureCorrectionInformation point : model.getTemperatureCalibrationPoints()) {
			max = Math.max(max, Math.abs(point.getResidual()));
		}
		
		// Fixed symbols so that Double.parseDouble can read the result in any locale
		DecimalFormat df = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
		df.setRoundingMode(RoundingMode.CEILING);
		return Double.parseDouble(df.format(max));
	}

}
