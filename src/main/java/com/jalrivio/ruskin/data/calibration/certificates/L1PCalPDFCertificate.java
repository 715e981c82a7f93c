package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.BadElementException;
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
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.pcal.PCalCoreInformation;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pcal.PcalTemperatureCorrectionInformation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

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
 * Builds a pressure calibration certificate from a dataset and its calibration model; getBytes
 * adds equation images to the finished document depending on the calibration equation.
 */
public class L1PCalPDFCertificate extends PDFCertificate {
	
	/**
	 * Ensure axis labels use correct formatting
	 */
	private static class AxisFormat extends NumberFormat
	{
		private static final long serialVersionUID = 1L;
		
		public AxisFormat()
		{
			super();
		}
		
		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
		{
			// Truncates toward zero rather than rounding, so a tick at 99.7 is labelled 99 and one
			// at -0.5 is labelled 0.
			return toAppendTo.append((int)number);
		}
		
		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
		{
			return toAppendTo.append(number);
		}
		
		@Override
		public Number parse(String source, ParsePosition parsePosition)
		{
			// Parsing is not supported; this format is only used to label axis ticks.
			return null;
		}
	}
	
	private static final Logger LOG = Logger.getLogger(L1PCalPDFCertificate.class);
	
	// Pressure calibration information
	private PCalCoreInformation[] corePoints;
	private final PcalTemperatureCorrectionInformation[] correctionPoints;
	protected final IL2Calibration calibration;
	protected final PCalModel info;
	protected final IDataset dataset;
	
	// Lang strings
	private static final String pcalTableTitle1 = "Applied\npressure"; 
	private static final String pcalTableTitle2 = "Measured\npressure";
	private static final String pcalTableTitle3 = "Calibration\nerror";
	private static final String pcalTableTitle4 = "Voltage\nratio, V";
	private static final String pcalTableTitleDbar = "(dbar)";
	
	protected static final String tableTitle4 = "Coefficients";
	
	/**
	 * Core points are copied and sorted here, so later edits to the model's array do not reorder
	 * this certificate's points.
	 */
	public L1PCalPDFCertificate(IDataset dataset, PCalModel info) {
		this.dataset = dataset;
		this.info = info;
		sortCorePoints(info.getCoreCalibrationPoints());
		correctionPoints = info.getCorrectionCalibrationPoints();
		calibration = info.getCalibration();
	}
	
	/**
	 * Generate the image with the graph for the core calibration residuals
	 * @return
	 */
	private Image addCoreResidualPlot() {
		// The maximum possible applied pressure is part of the gauge pressure text (e.g. Gauge 100 dbar)
		// We should be able to always get that value in dbar
		int rating = Integer.parseInt(info.getGaugePressure().getText().split(" ")[0].replace(",", ""));
		
		boolean hasTemperatureCorrection = calibration.isCorrectionRequired();
		
		double largestResidualValue = 0;
		XYSeries series = new XYSeries("Residuals");
		
		// Collect the residuals in dbar and find the largest residual
		for (PCalCoreInformation corePoint : corePoints) {
			// Disabled points and points with a negative index are left out of the plot and of the
			// largest-residual search.
			if (corePoint.isEnabled() && corePoint.getIndex() >= 0) {
				series.add(corePoint.getReferencePressureInDbar(), corePoint.getResiduals());
				
				largestResidualValue = Math.max(largestResidualValue, Math.abs(corePoint.getResiduals()));
			}
		}
		
		// Set vertical range to 1.5 times the largest residual
		// (rounded up to the next 0.0001 full scale) to make the plot look better.
		// Make sure we don't have too small range that no residuals will be shown.
		XYDataset xyDataset = new XYSeriesCollection(series);
		// Steps the limit in 0.0001 full-scale increments up to 0.0099. For example, with a 100
		// dbar rating and a largest residual of 0.025, the first limit above it is 0.03 (i = 3),
		// so the range is 0.045. If no step is reached, verticalRange keeps its previous value.
		for (int i = 1; i < 100; i++) {
			double percent = 0.0001 * i;
			double limit = rating * percent;
			if (largestResidualValue < limit) {
				verticalRange = limit * 3 / 2;
				break;
			}
		}
		// Floor of 0.0002 full scale, so the range never collapses when residuals are tiny or no
		// points are plotted.
		if (verticalRange < rating * 0.0002)
			verticalRange = rating * 0.0002;
		
		return createCoreResidualPlot(xyDataset,
				verticalRange,
				rating,
				"Calibration error vs. Pressure (Tcal = " + String.format("%.1f",info.getTemperature()) + "\u00B0C)", 
				"Pressure (dbar)",
				"Error (dbar)",
				hasTemperatureCorrection);
	}
	
	/**
	 * Generate the image with the graph for the temperature correction residuals
	 * @return
	 */
	private Image addCorrectionResidualPlot() {
		// The maximum possible applied pressure is part of the gauge pressure text (e.g. Gauge 100 dbar)
		// We should be able to always get that value in dbar
		int rating = Integer.parseInt(info.getGaugePressure().getText().split(" ")[0].replace(",", ""));
		
		XYSeries series = new XYSeries("Residuals");
		
		// Collect the corrected errors in dbar against bath temperature
		for (PcalTemperatureCorrectionInformation correctionPoint: correctionPoints) {
			final double ref = correctionPoint.getBathTemperature();
			final double com = correctionPoint.getCorrectedErrorInDbar();
			series.add(ref, com);
		}
		
		// Vertical range is fixed at 0.0005 full scale
		XYDataset xyDataset = new XYSeriesCollection(series);
		// Correction plots always use a fixed 0.0005 full-scale range; points beyond it are drawn
		// outside the visible axis.
		verticalRange = rating * 0.0005;
		
		return createCorrectionResidualPlot(xyDataset,
				verticalRange,
				rating,
				"Calibration error vs. Temperature (Patm = " + String.format("%.2f", correctionPoints[0].getAtmPressure()) + " dbar)", 
				"Temperature (\u00B0C)",
				"Error (dbar)");
	}
	
	/**
	 * Create coefficients table
	 * @return
	 */
	protected PdfPTable createCoefficientsTable() {
		float [] colsWidth = {2f,3f};
		PdfPTable table = new PdfPTable(colsWidth); 
		table.setWidthPercentage(70); 
		table.setHorizontalAlignment(PdfPTable.ALIGN_RIGHT);	
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		Paragraph tableHeading1 = new Paragraph("\n"+tableTitle4,HELVETICA_10_BOLD);
		PdfPCell title1 = new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_CENTER);
		title1.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title1.setPaddingBottom(5f);
		title1.setColspan(2);
				
		table.addCell(title1);

		addCoefficients(table,"C", calibration.getCoreCoefficients());
		// The correction block and its spacer are added only when correction coefficients exist
		// and the array is not empty.
		if(calibration.getCorrectionCoefficients()!=null && calibration.getCorrectionCoefficients().length>0) {
			addCoefficientSpacer(table,COEFFICIENT_SMALL_TEXT_8);
			addCoefficients(table,"X", calibration.getCorrectionCoefficients());
		}
		
		return table;
	}
	
	/**
	 * Create core points table
	 * @return
	 */
	protected PdfPTable createCoreDataTable() {
		// Inner columns width
		float [] colsWidth = {1f, 1f, 1f, 1f};
		PdfPTable table = new PdfPTable(colsWidth); 
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);	
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		
		// Create the table title
		Paragraph tableHeading1 = new Paragraph(pcalTableTitle1 + ",\nP", HELVETICA_10_BOLD);
		Paragraph subscript = new Paragraph("app",new Font(Font.BOLD,6,Font.BOLD));
		tableHeading1.add(subscript);
		Paragraph tableHeadinDbar = new Paragraph(pcalTableTitleDbar,HELVETICA_10_BOLD);
		tableHeading1.add(tableHeadinDbar);
		
		PdfPCell title1 = new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title1.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title1.setPaddingBottom(5f);
		table.addCell(title1);
		
		// Create the table title
		Paragraph tableHeading4 = new Paragraph (pcalTableTitle4,HELVETICA_10_BOLD);
		
		PdfPCell title2 = new PdfPCell(tableHeading4);
		title2.setBorderWidth(0);
		title2.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title2.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title2.setPaddingBottom(5f);
		table.addCell(title2);
		
		// Create the table title
		Paragraph tableHeading2 = new Paragraph(pcalTableTitle2 + ",\nP", HELVETICA_10_BOLD);
		subscript = new Paragraph("c",new Font(Font.BOLD,6,Font.BOLD));
		tableHeading2.add(subscript);
		tableHeading2.add(tableHeadinDbar);
		
		PdfPCell title3 = new PdfPCell(tableHeading2);
		title3.setBorderWidth(0);
		title3.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title3.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title3.setPaddingBottom(5f);
		table.addCell(title3);
		
		// Create table title
		Paragraph tableHeading3 = new Paragraph(pcalTableTitle3,HELVETICA_10_BOLD);
		
		PdfPCell title4 = new PdfPCell(tableHeading3);
		// Heading children are added after the cell is created; the cell is added to the table
		// only after the heading is complete.
		tableHeading3.add(new Paragraph());
		tableHeading3.add(tableHeadinDbar);
		title4.setBorderWidth(0);
		title4.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title4.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title4.setPaddingBottom(5f);
		table.addCell(title4);
		
		
		// Create body table
		// Add core points
		Font font = TABLE_VALUE_SMALL_TEXT_8;
		// Cells are added only for enabled points with a non-negative index. Each such point fills
		// one full row of four cells, keeping the four-column grid aligned.
		for (PCalCoreInformation corePoint: corePoints) {
			// Get all points, enabled and disabled.
			// Only those with index >= 0 are to be shown to the public.
			// those with index < 0 are to be ignored.
			if (corePoint.getIndex() >= 0) {
				for(int j = 0; j < colsWidth.length; j++) {
					if (corePoint.isEnabled()) {
						
						String dataString = "";
						
						switch (j) { 
						
							// Applied pressure in dbar
							case 0:
							// Any column index outside 1 to 3 falls back to applied pressure.
							default:
								dataString = String.format("%.3f", corePoint.getReferencePressureInDbar());
								break;
								
							// Measured voltage ratio
							case 1:
								dataString = String.format("%.6f", corePoint.getMeasuredVoltageRatio());
								break;
								
							// Measured pressure in dbar
							case 2:
								// Measured pressure = applied pressure + instrument error (residual)
								dataString = String.format("%.4f", corePoint.getReferencePressureInDbar() + corePoint.getResiduals());
								break;
							
							// Column to show errors
							case 3:
								dataString = String.format("%.4f", corePoint.getResiduals());
								break;
						}
						
						final Paragraph p = new Paragraph(dataString, font);
						final PdfPCell cell = new PdfPCell(p);
						cell.setBorderWidth(0);
						cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						table.addCell(cell);
					}
				}
			}
		}
		return table;
	}
	
	/**
	 * Create the residual vs pressure plot image.
	 * @param xyDataset Residuals against reference pressure
	 * @param limits Range of vertical axis in dbar
	 * @param guage Sensor rating in dbar, used for the percent full scale axis
	 * @param title Title for the residual plot
	 * @param xAxisLabel Residual plot x label
	 * @param yAxisLabel Residual plot y label
	 * @param hasTemperatureCorrection Whether a correction plot follows, which makes this plot shorter
	 */
	protected Image createCoreResidualPlot(XYDataset xyDataset, double limits, int guage, 
			String title, String xAxisLabel, String yAxisLabel, boolean hasTemperatureCorrection) {
		
		// Create chart
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(title,
				xAxisLabel,
				yAxisLabel,
				xyDataset, PlotOrientation.VERTICAL,
				false, false, false);
		
		// Set title
		chart.setTitle(new TextTitle(title, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 12)));
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		
		// Get plot and tweak axes
		XYPlot xyplot = (XYPlot) chart.getPlot();
		
		// Here to setup percent Error axis
		NumberAxis xAxis2 = new NumberAxis("Error (%FS)");
		// The secondary axis shows the same range as a percentage of full scale. For example, a
		// limit of 0.045 dbar on a 100 dbar gauge gives ±0.045 %FS.
		xAxis2.setRange(0 - (limits * 100) / guage,  (limits * 100) / guage);
		xyplot.setRangeAxis(1,xAxis2);
		
		// Ensure vertical axis matches verticalrange
		ValueAxis axisV = xyplot.getRangeAxis();
		axisV.setRange(0-limits, limits);
		
		// Formatting for horizontal axis
		NumberAxis axisH = (NumberAxis) xyplot.getDomainAxis();
		axisH.setNumberFormatOverride(new AxisFormat());
		
		
		// Get renderer and tweak
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot.getRenderer();
		renderer.setShapesVisible(true);
		renderer.setShapesFilled(true);
		renderer.setSeriesVisible(0, false);
		renderer.setSeriesVisible(0, true);
		
		final Rectangle2D r2D;
		PdfTemplate tp;
		final int height;
		// A correction plot will follow, so this one is drawn shorter to make room for both.
		if (hasTemperatureCorrection) {
			height =  130;
		} else {
			height =  240;
		}
		
		// Draw the chart into a PDF template of fixed size
		PdfContentByte dc = docWriter.getDirectContent();
		final float width = 500;
		tp = dc.createTemplate(width, height);
		
		// The chart is rendered as vector graphics into a PDF template, not as a bitmap.
		final Graphics2D g2 = tp.createGraphics(width, height, new DefaultFontMapper());
		r2D = new Rectangle2D.Double(0, 0, width, height);
		chart.draw(g2, r2D, null);
		// Dispose the graphics before turning the template into an image so the drawing is
		// finished first.
		g2.dispose();
		
		//Add the plot image
		Image image = null;
		try {
			image = Image.getInstance(tp);
			image.setAlignment(Image.ALIGN_CENTER);
		} catch (BadElementException e) {
			// On failure only the message is logged and null is returned, so the caller gets a
			// null image.
			LOG.error(e.getMessage());
		}
		
		return image;
	}
	
	
	/**
	 * Create the temperature correction residual vs temperature plot image.
	 * @param xyDataset Corrected errors against bath temperature
	 * @param limits Range of vertical axis in dbar
	 * @param guage Sensor rating in dbar, used for the percent full scale axis
	 * @param title Title for the residual plot
	 * @param xAxisLabel Residual plot x label
	 * @param yAxisLabel Residual plot y label
	 */
	protected Image createCorrectionResidualPlot(XYDataset xyDataset, double limits, int guage, 
			String title, String xAxisLabel, String yAxisLabel) {
		
		// Create chart
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(title,
				xAxisLabel,
				yAxisLabel,
				xyDataset, PlotOrientation.VERTICAL,
				false, false, false);
		
		// Set title
		chart.setTitle(new TextTitle(title, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 12)));
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		
		// Get plot and tweak axes
		XYPlot xyplot = (XYPlot) chart.getPlot();
		
		// Here to setup percent Error axis
		NumberAxis xAxis2 = new NumberAxis("Error (%FS)");
		xAxis2.setRange(0 - (limits * 100) / guage,  (limits * 100) / guage);
		xyplot.setRangeAxis(1,xAxis2);
		
		// Ensure vertical axis matches verticalrange
		ValueAxis axisV = xyplot.getRangeAxis();
		axisV.setRange(0-limits, limits);
		
		// Formatting for horizontal axis
		NumberAxis axisH = (NumberAxis) xyplot.getDomainAxis();
		axisH.setNumberFormatOverride(new AxisFormat());
		
		
		// Get renderer and tweak
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot.getRenderer();
		renderer.setShapesVisible(true);
		renderer.setShapesFilled(true);
		renderer.setSeriesVisible(0, false);
		renderer.setSeriesVisible(0, true);
		
		final Rectangle2D r2D;
		PdfTemplate tp;
		// Draw the chart into a PDF template of fixed size
		PdfContentByte dc = docWriter.getDirectContent();
		final float width = 500;
		final float height =  130;
		tp = dc.createTemplate(width, height);

		final Graphics2D g2 = tp.createGraphics(width, height, new DefaultFontMapper());
		r2D = new Rectangle2D.Double(0, 0, width, height);
		chart.draw(g2, r2D, null);
		g2.dispose();
			
		//Add the plot image
		Image image = null;
		try {
			image = Image.getInstance(tp);
			image.setAlignment(Image.ALIGN_CENTER);
		} catch (BadElementException e) {
			LOG.error(e.getMessage());
		}
		
		return image;
	}
	
	private PdfPTable getHeadValueTable()
	{
		float [] colsWidth = {1f}; 
		
		PdfPTable table = new PdfPTable(colsWidth); 
		
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);	
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		Font font = HELVETICA_10_NORMAL;
		
		double d = info.getHeadInMillimeters();
		// The head is truncated to whole millimetres, not rounded.
		int head = (int) d;
		String content = "Head (mm) = "+head;

		
		Paragraph p = new Paragraph(content, font);				
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_TOP);		
		table.addCell(cell);
		
		return table;
	}
	
	
	/** Creates the table with the calibration results*/
	protected PdfPTable createResultsTable() {
		float [] colsWidth = {10f,6f};
		PdfPTable table = new PdfPTable(colsWidth); 
		table.setWidthPercentage(80);
		table.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);	
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		////////////
		//LEFT COLUMN
		////////////
		PdfPCell leftColumn = new PdfPCell();
		leftColumn.addElement(createCoreDataTable());
		leftColumn.setBorder(Rectangle.NO_BORDER);
		table.addCell(leftColumn);

		////////////
		//RIGHT COLUMN
		////////////
		PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(Rectangle.NO_BORDER);
		table.addCell(rightColumn);

		return table;
	}
	
	@Override
	protected String getCalibrationID() {
		return null;
	}

	@Override
	protected Paragraph getCalibrationInfo() {
		
		final boolean hasTemperatureCorrection = calibration.isCorrectionRequired();
		final Paragraph calibrationParagraph = new Paragraph();

		calibrationParagraph.setFont(HELVETICA_10_BOLD);
		PdfPTable table = getResultsTable();
		calibrationParagraph.add(table);		
		table = getHeadValueTable();
		calibrationParagraph.add(table);	
		
		// corr_pres2 adds extra space below the head table, which leaves room for its equation
		// images. Every other equation gets 10.
		switch(calibration.getEquation()) {
			case "corr_pres2":
				table.setSpacingAfter(25);
				break;
				
			case "corr_pres":
			case "corr_pres5":
			default:
				table.setSpacingAfter(10);
				break;
		}
		
		
		// Add plots now!
		calibrationParagraph.add(addCoreResidualPlot());
		// The correction plot needs correction to be required and at least one correction point,
		// matching the non-empty check that addCorrectionResidualPlot relies on.
		if(hasTemperatureCorrection && correctionPoints != null && correctionPoints.length > 0) {
			calibrationParagraph.add(addCorrectionResidualPlot());
		}
		return calibrationParagraph;
	}

	@Override
	protected String getFileName() {
		return dataset.getFilename();
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		//Determine gauge pressure, and therefore model name
		final int rating = Integer.parseInt(info.getGaugePressure().getText().split(" ")[0].replace(",",""));	 
		final String sensorSerial = info.getSensorSerialNumber();
		
		String loggerInfo = info.getMarketingName() +
				"    s/n: "+dataset.getLoggerSerial()+"\n"+
				"Sensor rating: "+rating+" dbar"+"  s/n: "+(sensorSerial == null? "NA": sensorSerial)+"\n"+
				"Nominal accuracy: 0.05%FS ("+(0.0005*rating)+" dbar)\n"+
				"Reference instrument: Mensor CPC6000 s/n: 410001LR ";
		
		Paragraph loggerInfoParagraph;
		
		loggerInfoParagraph = new Paragraph(loggerInfo,HELVETICA_10_BOLD);
		loggerInfoParagraph.setAlignment(Paragraph.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(10f);
		return loggerInfoParagraph;
	}

	@Override
	protected long getMeasurementDate() {
		return dataset.getLoggingStart();
	}

	@Override
	protected String getMetadataTitle() {
		return dataset.getLoggerModel() + " calibration";
	}

	@Override
	public String getOperator() {
		return RuntimeOptions.getOperator();
	}

	private PdfPTable getResultsTable()
	{
		PdfPTable table = createResultsTable();
		table.setSpacingAfter(5f);
		return table;
	}

	@Override
	public float getSpacingBeforeCalibrationDate() {
		return 0;
	}

	@Override
	protected String getSubject() {
		return "Calibration certificate";
	}

	@Override
	protected String getTitle() {
		return "Pressure Calibration Certificate";
	}

	/**
	 * Sort corePoints by reference pressure
	 * Currently uses a bubble-sort
	 */
	private void sortCorePoints(PCalCoreInformation [] tempCorePoints)
	{
		corePoints = new PCalCoreInformation[tempCorePoints.length];
		for (int i = 0; i < corePoints.length; i++) 
			corePoints[i] = tempCorePoints[i];
		
		// Adjacent pairs are swapped only when both have a non-negative index. A negative-index
		// entry blocks swaps across it, so only runs between such entries end up sorted by
		// reference pressure.
		for(int i = 0; i < corePoints.length; i++) {
			for(int j = 0; j < corePoints.length-1; j++) {
				// Only compare neighbours that both have non-negative indexes
				if (corePoints[j].getIndex() >= 0 && corePoints[j+1].getIndex() >= 0) {
					if (corePoints[j].getReferencePressureInDbar() > corePoints[j+1].getReferencePressureInDbar()) {
						PCalCoreInformation tempCorePoint = corePoints[j];
						corePoints[j] = corePoints[j+1];
						corePoints[j+1] = tempCorePoint;
					}
				}
			}
		}
	}	
	
	@Override
	public byte [] getBytes()
	{
		// Equations are stamped onto the already rendered document bytes, so this must run after
		// super.getBytes().
		byte [] b = super.getBytes();
		b = addEquations(b);
		return b;
	}
	
	/**
	 * Add any equations required to the document
	 * @return
	 */
	protected byte [] addEquations(byte [] bytes)
	{
		byte [] b = bytes;
		
		// The offsets place each equation file on the page. They are tied to the layout above,
		// including the extra spacing for corr_pres2, so changing one may need the other changed
		// too.
		switch(calibration.getEquation())
		{
			// Equation corr_pres
			case "corr_pres":	
				b = addEquation(b, "icons/factory/certificate/corr_pres.pdf", -50, -180);
				b = addEquation(b, "icons/factory/certificate/cubic_pres.pdf", 160, -185);
				break;
				
			// Equation corr_pres2
			case "corr_pres2":	
				b = addEquation(b, "icons/factory/certificate/corr_pres2.pdf", -40, -180);
				b = addEquation(b, "icons/factory/certificate/cubic_pres.pdf", -40, -210);
				break;
				
			// Equation corr_pres5
			case "corr_pres5":	
				b = addEquation(b, "icons/factory/certificate/corr_pres2.pdf", -40, -180);
				b = addEquation(b, "icons/factory/certificate/cubic_pres.pdf", -40, -210);
				b = addEquation(b, "icons/factory/certificate/corr_pres5_temp.pdf", 150, -210);
				b = addEquation(b, "icons/factory/certificate/corr_pres5_RbPrime.pdf", -40, -230);
				break;
				
			// Any other equation uses cubic_pres
			default:
				b = addEquation(b, "icons/factory/certificate/cubic_pres.pdf", 60, -180);
				break;
		}
		
		return b;
	}
}
