/*
 * Builds a temperature calibration certificate from a TcalCalibration, filling in the
 * PDFCertificate hooks from the calibration and the immersion captured at construction.
 * getCalibrationInfo lays out a four-column marker table beside a coefficients table, then appends
 * a residuals-versus-temperature chart. The chart is drawn with JFreeChart into a template on the
 * inherited docWriter's direct content. Its symmetric y-range comes from
 * getVerticalGraphLimitFromMarkers, which widens a preference default to fit the largest residual
 * and snaps it to fixed thresholds.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

public class TcalPDFCertificate extends PDFCertificate {
	private static final Logger LOG = Logger.getLogger(TcalPDFCertificate.class);

	private static final String TCAL_TITLE_TEXT = "Temperature Calibration Certificate";

	/**
	 * Order must match the four cells added per marker in createMarkerTable.
	 */
	private static final String[] MARKER_TABLE_HEADINGS = new String[] {"Reference\nTemperature,\nITS-90", "Voltage\nratio, V", "Measured\nTemperature,\nITS-90", "Calibration\nerror"};
	private static final String COEFFICIENTS_TITLE = "Coefficients";
	private static final String LOGGER_LABEL = "Logger ID: ";
	private static final String SERIAL_LABEL = "Serial No: ";
	private static final String CHANNEL_LABEL = "Channel No: ";
	private static final String TCAL_PLOT_TITLE = "Residuals vs. Temperature";
	private static final String TCAL_PLOT_XAXIS_TITLE = "ITS-90 Temperature (\u00b0C)";
	private static final String TCAL_PLOT_YAXIS_LABEL = "Residuals (\u00b0C)";
	/**
	 * Must stay ascending, because getVerticalGraphLimitFromMarkers returns the first bound above
	 * the limit.
	 */
	private static final List<Double> THRESHOLDS = new ArrayList<>(Arrays.asList(0.002, 0.005, 0.05, 0.5));
	private static final String SUBJECT = "Calibration certificate";
	
	protected TcalCalibration calibration;
	/**
	 * Read once in the constructor, so it is not refreshed if calibration is reassigned later.
	 */
	protected TcalImmersion immersion;
	
	public TcalPDFCertificate(TcalCalibration calibration) {
		this.calibration = calibration;
		this.immersion = calibration.getImmersion();
	}
	
	private Image addPlot() {
		final XYDataset xyDataset = new XYSeriesCollection(getSeries(calibration.getMarkers()));
		return createTCalImageFile(xyDataset, getVerticalGraphLimitFromMarkers(),
				TCAL_PLOT_TITLE, TCAL_PLOT_XAXIS_TITLE, TCAL_PLOT_YAXIS_LABEL);
	}
	
	/**
	 * Shows only the "C" coefficients, under a title spanning both columns with 20 points of top
	 * padding.
	 */
	private PdfPTable createCoefficientsTable() {
		final PdfPTable table = new PdfPTable(new float[]{1f, 2f});

		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		final PdfPCell title = new PdfPCell(new Paragraph(COEFFICIENTS_TITLE, HELVETICA_10_BOLD));
		title.setBorderWidth(0);
		title.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title.setPaddingBottom(5);
		title.setPaddingTop(20);
		
		title.setColspan(2);
		table.addCell(title);
		
		final double[] coeffs = calibration.getCoefficients();
		addCoefficients(table, "C", coeffs);

		return table;
	}
	
	/**
	 * Adds one heading row, then four cells per marker, which keeps each marker on its own row.
	 */
	private PdfPTable createMarkerTable() {

		final float[] colsWidth = new float[] {1f, 1f, 1f, 1f};
		final PdfPTable table = new PdfPTable(colsWidth);
		
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		//Add header cells
		for(final String heading : MARKER_TABLE_HEADINGS) {
			final PdfPCell title = new PdfPCell(new Paragraph(heading, HELVETICA_10_BOLD));
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
		
			table.addCell(title);
		}
		
		// getInstance follows the default locale, so grouping and decimal symbols vary. Equal
		// minimum and maximum digits pad with zeros, so 0.0012 prints as "0.00120".
		final NumberFormat dec5 = NumberFormat.getInstance();
		final NumberFormat dec6 = NumberFormat.getInstance();
		
		dec5.setMaximumFractionDigits(5);
		dec5.setMinimumFractionDigits(5);
		
		dec6.setMaximumFractionDigits(6);
		dec6.setMinimumFractionDigits(6);
		
		//Add data cells
		for(final TcalMarker marker : calibration.getMarkers()) {
			table.addCell(getTableDataCell(dec5, marker.getSprtAverage(), TABLE_VALUE_TEXT));
			table.addCell(getTableDataCell(dec6, marker.getLoggerAverage(), TABLE_VALUE_TEXT));
			// Measured temperature is the reference plus the residual: a reference of 20.00000 and
			// a residual of 0.00120 give 20.00120.
			table.addCell(getTableDataCell(dec5, marker.getSprtAverage() + marker.getResidual(), TABLE_VALUE_TEXT));
			table.addCell(getTableDataCell(dec5, marker.getResidual(), TABLE_VALUE_TEXT));
		}
		
		return table;
	}
	
	/**
	 * Creates the PDF table with calibration information
	 */
	private PdfPTable createTable() {
		// Uses a 3:1 split between markers and coefficients, with 10 points of space after.
		final float[] colsWidth = new float[] {3f, 1f};
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		// Marker blocks table
		final PdfPCell leftColumn = new PdfPCell();
		leftColumn.addElement(createMarkerTable());
		leftColumn.setBorder(Rectangle.NO_BORDER);
		table.addCell(leftColumn);
		
		// Coefficients table
		final PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(Rectangle.NO_BORDER);
		table.addCell(rightColumn);
		
		table.setSpacingAfter(10F);
		
		return table;
	}
	
	/**
	 * Draws the chart into a fixed 500 by 300 template with a y-range of plus and minus limits. If
	 * wrapping the template as an Image fails, the error is logged and null is returned.
	 */
	private Image createTCalImageFile(final XYDataset xyDataset, final double limits, final String title,
								 	  final String xAxisLabel, final String yAxisLabel) {
		
		// This static call sets the theme for every later ChartFactory chart in the JVM.
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
	    final JFreeChart chart = ChartFactory.createXYLineChart(title,
	    														xAxisLabel,
	                                                            yAxisLabel,
	                                                            xyDataset,
	                                                            PlotOrientation.VERTICAL,
	                                                            false,
	                                                            false,
	                                                            false);

	    chart.setTitle(new TextTitle(title, new Font("Helvetica", Font.BOLD, 15)));
	    chart.setBackgroundPaint(Color.white);
	    chart.setBorderVisible(false);

	    final XYPlot xyplot = (XYPlot) chart.getPlot();
	    final ValueAxis axisV = xyplot.getRangeAxis();
	    axisV.setRange(0 - limits, limits);

	    // createXYLineChart installs an XYLineAndShapeRenderer, so the cast holds. Turning on
	    // filled shapes marks each marker on the line.
	    final XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot.getRenderer();
	    renderer.setBaseShapesVisible(true);
	    renderer.setBaseShapesFilled(true);
	    final PdfContentByte dc = docWriter.getDirectContent();
	    final PdfTemplate tp = dc.createTemplate(500, 300);
	    final Graphics2D g2 = tp.createGraphics(500, 300, new DefaultFontMapper());
	    final Rectangle2D r2D = new Rectangle2D.Double(0,0,500,300);
	    chart.draw(g2, r2D, null);
	    g2.dispose();
	    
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
	protected String getCalibrationID() {
		return Integer.toString(calibration.getID());
	}

	@Override
	protected Paragraph getCalibrationInfo() {
		final Paragraph calibrationParagraph = new Paragraph();
		calibrationParagraph.setFont(HELVETICA_10_BOLD);
		final PdfPTable table = createTable();
		calibrationParagraph.add(table);
		calibrationParagraph.add(addPlot());
		
		return calibrationParagraph;
	}

	@Override
	protected String getFileName() {
		//TODO Check that this is fine
		return null;
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		// Label-value pairs are separated by four spaces on a single centred line.
		final String loggerInfo = LOGGER_LABEL + immersion.getLoggerModel() + "    " +
								  SERIAL_LABEL + immersion.getLoggerSerialNumber() + "    " +
								  CHANNEL_LABEL + immersion.getChannelIndex();
		final Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_12_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(20F);
		
		return loggerInfoParagraph;
	}

	@Override
	protected long getMeasurementDate() {
		return immersion.getStartTime();
	}

	@Override
	protected String getMetadataTitle() {
		return immersion.getLoggerModel() + " calibration";
	}

	@Override
	public String getOperator() {
		return RuntimeOptions.getOperator();
	}

	/**
	 * Points are (reference average, residual). XYSeries built from a key alone sorts by x, so the
	 * line follows temperature order.
	 */
	private XYSeries getSeries(final List<TcalMarker> list) {
		final XYSeries series = new XYSeries("Residuals");
		
		for (final TcalMarker marker : list) {
			series.add(marker.getSprtAverage(), marker.getResidual());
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

	private PdfPCell getTableDataCell(final NumberFormat formatter, final Double data, final com.lowagie.text.Font font) {
		// The caller's formatter fixes the digit count, and top alignment keeps values level with
		// each other in the row.
		final PdfPCell cell = new PdfPCell(new Phrase(formatter.format(data), font));
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		
		return cell;
	}

	@Override
	protected String getTitle() {
		return TCAL_TITLE_TEXT;
	}
	
	/**
	 * Returns the preference value when no residual exceeds it. Otherwise it returns the first
	 * threshold strictly greater than the largest absolute residual: a residual of 0.003 gives
	 * 0.005, and exactly 0.005 gives 0.05. A residual of 0.5 or more is returned as is.
	 */
	private double getVerticalGraphLimitFromMarkers() {
		double verticalLimit = RBRPreferences.getTemperatureCalibrationGraphVerticalRange();
		
		for (final TcalMarker marker : calibration.getMarkers()) {
			verticalLimit = Math.max(verticalLimit, Math.abs(marker.getResidual()));
		}
		
		// Thresholds apply only when a residual widened the limit, so a preference larger than
		// every threshold is kept unchanged.
		if(verticalLimit > RBRPreferences.getTemperatureCalibrationGraphVerticalRange()) {
			for(final double bound : THRESHOLDS) {
				if(verticalLimit < bound) {
					return bound;
				}
			}
		}
		
		return verticalLimit;
	}

}
