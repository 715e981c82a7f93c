/*
 * Shared layout for temperature calibration certificates: getCalibrationInfo assembles one
 * paragraph from a two-column table, two equation images and a plot of residuals against reference
 * temperature. The table holds a per-point residuals table on the left and the coefficients on the
 * right. Subclasses fill instrumentInfo, dataStartTime and instrumentModel, which the overridden
 * getters return as certificate fields. They also implement calculateVerticalLimits, whose value
 * bounds the plot.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.logger2.dataset.CalibrationDataPoint;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public abstract class AbstractTcalCertificate extends PortraitPdfCertificate {
	
	protected static final String TITLE_TEXT = "Temperature Calibration Certificate";
	
	/**
	 * Its length (4) sets the column count of the residuals table, and createResidualsTable adds
	 * exactly four cells per data point in this order, so a heading added here needs a matching
	 * value cell there.
	 */
	protected static final String [] MARKER_TABLE_HEADINGS = {"Reference\nTemperature,\nITS-90",
		"Voltage\nratio, V", "Measured\nTemperature,\nITS-90", "Calibration\nerror"};
	
	protected static final String TCAL_PLOT_TITLE = "Calibration error vs. Temperature";
	
	protected static final String TCAL_PLOT_XAXIS_TITLE = "ITS-90 Temperature (\u00b0C)";
	
	protected static final String TCAL_PLOT_YAXIS_LABEL = "Calibration error (\u00b0C)";
	
	protected static final String SUBJECT = "Calibration certificate";
	
	protected String instrumentInfo;
	protected long dataStartTime;
	protected String instrumentModel;
	
	
	/**
	 * Called once per plot from getPlot; the returned number goes to PdfPlot.getPlot as its limits
	 * argument.
	 */
	protected abstract double calculateVerticalLimits();
	
	/**
	 * The title spans both columns and gets extra top padding. The coefficient rows come from
	 * addCoefficients with the label C.
	 */
	protected PdfTable createCoefficientsTable(double[] coefficients) {
		PdfTable table = new PdfTable(new float[] { 1, 2 });
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(2);
		
		PdfTableCell title = new PdfTableCell(new PdfParagraph("Coefficients", HELVETICA_10_BOLD));
		title.setHorizontalAlignment(2);
		title.setVerticalAlignment(2);
		title.setPaddingBottom(5f);
		title.setPaddingTop(20f);
		title.setColspan(2); // Span over both coefficient columns
		table.addCell(title);
		
		addCoefficients(table, "C", coefficients);
		
		return table;
	}
	
	/**
	 * Outer layout in a 3:1 ratio: the residuals table fills the wider left cell and the
	 * coefficients table sits inside the right cell.
	 */
	protected PdfTable createTable(double[] coefficients,
			List<? extends CalibrationDataPoint> dataPoints) {
		float [] colsWidth = { 3f, 1f };
		PdfTable table = new PdfTable(colsWidth, Border.NONE);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(1);
		table.addCell(createResidualsTable(dataPoints));
		
		//Cell for coefficients
		PdfTableCell rightColumn = new PdfTableCell();
		rightColumn.addElement(createCoefficientsTable(coefficients));
		table.addCell(rightColumn);
		
		table.setSpacingAfter(10);
		
		return table;
	}
	
	protected PdfParagraph getCalibrationInfo(double[] coefficients,
			List<? extends CalibrationDataPoint> dataPoints) {
		PdfParagraph calibrationParagraph = new PdfParagraph(HELVETICA_10_BOLD);
	  	calibrationParagraph.add(createTable(coefficients, dataPoints));
	  
	  	// If either equation image fails to load, the IOException is only logged, so the
	  	// certificate still gets its table and plot. An image that loaded before the failure stays
	  	// in the paragraph.
	  	try {
		  calibrationParagraph.add(new PdfParagraph(
				  getEquation("icons/factory/certificate/core_temp.pdf", 0.25f), 1));
		  calibrationParagraph.add(new PdfParagraph(
				  getEquation("icons/factory/certificate/corr_temp.pdf", 0.15f), 1));
	  	} catch (IOException e) {
	  		LOG.warn("Error adding temperatur calibration equation: ", e);
	  	}
	    
	    calibrationParagraph.add(getPlot(dataPoints));
	    calibrationParagraph.setAlignment(1);
	    
		return calibrationParagraph;
	}
	
	@Override
	protected String getFileName() {
		return null;
	}
	
	@Override
	protected PdfParagraph getInstrumentInfo() {
		return new PdfParagraph(getInstrumentInfoString(),
				HELVETICA_12_BOLD, 1, 20f);
	}
	
	@Override
	protected String getInstrumentInfoString() {
		return instrumentInfo;
	}
	
	@Override
	protected long getMeasurementDate() {
		return dataStartTime;
	}
	
	@Override
	protected long getIssueDate() {
		// Taken at call time, so the issue date is when the certificate is built rather than a
		// stored value.
		return System.currentTimeMillis();
	}
	
	@Override
	protected String getMetadataTitle() {
		// String concatenation renders an unset model as "null calibration".
		return instrumentModel + " calibration";
	}
	
	@Override
	protected String getSubject() {
		return SUBJECT;
	}
	
	protected PdfTableCell getTableDataCell(NumberFormat formatter, double data, PdfFont font) {
		return new PdfTableCell(new PdfParagraph(formatter.format(data), font),
				2, 0);
	}
	
	@Override
	public String getTitle() {
		return TITLE_TEXT;
	}
	
	/**
	 * The table is wrapped in a cell so it can occupy the left column of the outer table. The
	 * averaged raw voltage ratio uses DECIMAL_FORMAT_7 and the other three columns use
	 * DECIMAL_FORMAT_5. The error column comes from getCalibrationError with the calibrated value
	 * first and the reference second. An empty list yields a table with only the heading row.
	 */
	private PdfTableCell createResidualsTable(List<? extends CalibrationDataPoint> dataPoints) {
		PdfTableCell cell = new PdfTableCell();
		PdfTable table = new PdfTable(MARKER_TABLE_HEADINGS.length);
		cell.addElement(table);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(0);
		
		for (String heading : MARKER_TABLE_HEADINGS) {
			PdfTableCell title = new PdfTableCell(new PdfParagraph(heading, HELVETICA_10_BOLD),
					2, 2);
			title.setPaddingBottom(5f);
			table.addCell(title);
		}
		
		for (CalibrationDataPoint data : dataPoints) { 
			table.addCell(getTableDataCell(DECIMAL_FORMAT_5, data.getReferenceValue(), TABLE_VALUE_TEXT));
			table.addCell(getTableDataCell(DECIMAL_FORMAT_7, data.getAverageRawValue(), TABLE_VALUE_TEXT));
			table.addCell(getTableDataCell(DECIMAL_FORMAT_5, data.getAverageCalibratedValue(), TABLE_VALUE_TEXT));
			table.addCell(getTableDataCell(DECIMAL_FORMAT_5, getCalibrationError(
					data.getAverageCalibratedValue(), data.getReferenceValue()), TABLE_VALUE_TEXT));
		}
		
		return cell;
	}
	
	private PdfPlot createTCalPlot(XYDataset xyDataset, double limits,
			String title, String xAxisLabel, String yAxisLabel) {
		return PdfPlot.getPlot(xyDataset, title, xAxisLabel, yAxisLabel, 500, 200, limits);
	}
	
	private PdfPlot getPlot(List<? extends CalibrationDataPoint> calibrationDataPoints) {
		return createTCalPlot(new XYSeriesCollection(getSeries(calibrationDataPoints)),
				calculateVerticalLimits(),
				TCAL_PLOT_TITLE, TCAL_PLOT_XAXIS_TITLE, TCAL_PLOT_YAXIS_LABEL);
	}
	
	/**
	 * Each point becomes x = reference value and y = the residual reported by the data point, not
	 * the error column computed for the table. A default XYSeries keeps points sorted by x and
	 * accepts repeated x values.
	 */
	private XYSeries getSeries(List<? extends CalibrationDataPoint> dataPoints) {
		XYSeries series = new XYSeries("Residuals");
		for (CalibrationDataPoint dataPoint : dataPoints) {
			series.add(dataPoint.getReferenceValue(), dataPoint.getCalibrationResidual());
		}
		return series;
	}
}
