/*
 * Produces the pH calibration certificate by answering the parent certificate's hooks from a
 * single PHCalibrationCertificateInformation, which holds serial numbers, operator, temperature,
 * coefficients and the per-point pH data. The results section is a two-column table, with the pH
 * data on the left and the coefficients on the right, followed by a chart of calibration error
 * against reference pH drawn through the parent's docWriter. getBytes post-processes the parent's
 * finished bytes by stamping a bundled equation PDF under page 1. Titles, headings and labels are
 * fixed strings held in fields.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTemplate;
import com.jalrivio.ruskin.data.calibration.PHCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.calibration.PHCalibrationData;
import com.jalrivio.ruskin.images.Activator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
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
import org.osgi.framework.Bundle;

public class PHPDFCertificate extends PDFCertificate {
	
	private static final Logger LOG = Logger.getLogger( PHPDFCertificate.class );
	
	/** The title of the certificate */
	private final String titleText = "pH Calibration Certificate";
	/** The title of the table containing the coefficients */
	private final String tableTitle4 = "Coefficients";
	/** The list of headings for the columns in the pH results table */
	private final String[] coreDataHeadings = {
		"Reference\npH\n",
		"Voltage\nRatio, V\n",
		"Measured\npH\n",
		"Calibration\nError\n"
	};
	/** The title of the residual vs pH plot */
	private final String plotTitle = "Calibration error vs. pH";
	/** The x axis label for the residual vs pH plot*/
	private final String plotXAxisLabel = "pH ";
	/** The y axis label for the residual vs pH plot*/
	private final String plotYAxisLabel = "Error ";
	/** The label for the temperature used in the calibration */
	private final String TEMPERATURE = "Temperature: ";
	/** The pH temperature units */
	private final String TEMPERATURE_UNITS = "\u00b0C";
	
	/**
	 * Source of every value on the certificate. It is set once by the constructor and read by each
	 * builder and hook.
	 */
	private final PHCalibrationCertificateInformation calibrationInfo;

	public PHPDFCertificate(PHCalibrationCertificateInformation calibration) {
		
		this.calibrationInfo = calibration;
		
	}
	
	/**
	 * The equation is stamped only after the parent has produced its complete bytes. If stamping
	 * fails, those bytes are returned as they were.
	 */
	@Override
	public byte[] getBytes() {
		byte[] bytes = super.getBytes();
		
		return addEquation(bytes);
	}

	/**
	 * Finds the equation PDF in the bundle and turns the bundle URL into a file URL so it can be
	 * opened as a file. It then draws the file's first page under page 1 with its lower-left
	 * corner at (20, -140). That is 140 points below the page origin, so the lower part of the
	 * equation page falls off the page. Any error is logged and the input bytes are returned.
	 */
	private byte[] addEquation(byte[] bytes) {

		Bundle bundle = Activator.getDefault().getBundle();
		Path path = new Path("icons/factory/certificate/pH_Equation.pdf");
		URL url = FileLocator.find(bundle, path, Collections.emptyMap());

		try {		
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			PdfReader document = new PdfReader(bytes);
			PdfReader equation = new PdfReader(new FileInputStream(FileLocator.toFileURL(url).getPath()));
			PdfStamper stamper = new PdfStamper(document, baos);
			PdfImportedPage page = stamper.getImportedPage(equation, 1);
			PdfContentByte background = stamper.getUnderContent(1);
			background.addTemplate(page, 20, -140);
			stamper.close();

			return baos.toByteArray();

		} catch (FileNotFoundException e) { LOG.error(e.getMessage());
		} catch (IOException e) { LOG.error(e.getMessage());
		} catch (DocumentException e) { LOG.error(e.getMessage()); }
		return bytes;

	}
	
	/**
	 * Helper method to create the coefficients table as a PdfPTable
	 *  
	 * @return a table of the sensor coefficients and correction coefficients
	 */
	private PdfPTable createCoefficientsTable() {
		
		// Relative widths 1.5:1 split the table 60% / 40%.
		float[] colsWidth = { 1.5f, 1f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100); 
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);


		// Table heading
		Paragraph tableHeading1 = new Paragraph(tableTitle4, HELVETICA_10_BOLD);
		PdfPCell title1 = new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_RIGHT);        
		title1.setVerticalAlignment(Element.ALIGN_TOP);  
		title1.setPaddingBottom(5);
		title1.setColspan(2);
		table.addCell(title1);

		// Sensor coefficients are labelled "C" and correction coefficients "X", with a spacer row
		// between the two groups.
		addCoefficients(table, "C",  calibrationInfo.getCoefficients());
		addCoefficientSpacer(table, COEFFICIENT_SMALL_TEXT);
		String subcript = "X";
		addCoefficients(table, subcript,calibrationInfo.getCorrectionCoefficients());
		return table;
		
	}
	
	/**
	 * Helper method to create the pH data table as a PdfPTable
	 *  
	 * @return a table of the reference pH, voltage ratio, measured pH and calibration error
	 */
	private PdfPTable createCoreDataTable() {
		
		float[] colsWidth = { 1f, 1f, 1f, 1f};

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100); 
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		//headings
		for(String heading: coreDataHeadings) {
			
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_12_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);        
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);  
			title.setPaddingBottom(5f);
			table.addCell(title);
			
		}
		
		//lines of pH data
		PHCalibrationData data = this.calibrationInfo.getData();
		
		Font font = TABLE_VALUE_SMALL_TEXT;
		
		// One row per reference pH value. The voltage ratio, measured pH and error arrays must be
		// at least as long, or indexing throws ArrayIndexOutOfBoundsException.
		for(int i=0; i< data.getReferencePH().length; i++) {
			
			// One cell per column
			for(int j = 0; j< colsWidth.length; j++) {
				
				String dataString;
				
				// Column j selects the array. The voltage ratio is printed with seven decimals,
				// the other columns with three, so 7 prints as 7.000. j = 3 falls to default and
				// shows the calibration error.
				switch(j) { 
					case 0: 
						dataString = String.format("%.3f", data.getReferencePH()[i] );
						break;
					case 1: 
						dataString = String.format("%.7f", data.getVoltageRatio()[i] );
						break;
					case 2: 
						dataString = String.format("%.3f", data.getMeasuredPH()[i] );
						break;
					default: 
						dataString = String.format("%.3f", data.getCalibrationError()[i] );
				}
				
				Paragraph p = new Paragraph( dataString, font );
				PdfPCell cell = new PdfPCell(p);
				cell.setBorderWidth(0);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				table.addCell(cell);
				
			}
			
		}
		
		// Need to pad the data with the temperature
		
		Paragraph p = new Paragraph("\n" + TEMPERATURE + String.format("%.1f", this.calibrationInfo.getTemperature()) + " " + TEMPERATURE_UNITS, font);
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setColspan(colsWidth.length);
		table.addCell(cell);

		return table;
		
	}
	
	/**
	 * Create a residual vs. pH plot image for the table
	 * 
	 * @return
	 */
	private Image createCoreResidualPlot() {
		
		// Plots one point per calibration error, with reference pH on x and error on y. The y axis
		// is fixed at ±0.1, so larger errors fall outside the plot area. The chart is rendered at
		// 500×150 points into a template taken from the parent's docWriter, which must already be
		// non-null, and then wrapped as an Image. If wrapping fails, null is returned.
		PHCalibrationData data = this.calibrationInfo.getData();
		
		XYSeries series = new XYSeries("Residuals");
		
		// The loop is bounded by the error array, so the reference pH array needs at least as many
		// entries.
		for(int i=0; i< data.getCalibrationError().length; i++) {
			
			series.add(data.getReferencePH()[i],data.getCalibrationError()[i]);
			
		}
		
		XYSeriesCollection xySeriesCollection = new XYSeriesCollection(series);
		XYDataset xyDataset = xySeriesCollection;
		
		// setChartTheme is static, so the legacy theme also applies to charts that ChartFactory
		// creates later in the same process.
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(plotTitle, plotXAxisLabel, plotYAxisLabel, xyDataset,PlotOrientation.VERTICAL, false,false,false);
		
		chart.setTitle(new TextTitle(plotTitle, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 12)));
	    chart.setBackgroundPaint(Color.white);
	    chart.setBorderVisible(false);
	
		XYPlot xyplot = (XYPlot)chart.getPlot();
		ValueAxis axisV = xyplot.getRangeAxis();
		axisV.setRange(-0.1, 0.1);
				
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot.getRenderer();
		renderer.setShapesVisible(true);
		renderer.setShapesFilled(true);
		renderer.setSeriesVisible(0, false); // Turn off plot
		renderer.setSeriesVisible(0, true); // Turn on plot
		
		PdfContentByte dc = docWriter.getDirectContent();
	    PdfTemplate tp = dc.createTemplate(500, 150);
	    // DefaultFontMapper maps the chart's AWT fonts, such as the bold Helvetica title, to PDF
	    // fonts.
	    Graphics2D g2 = tp.createGraphics(500, 150, new DefaultFontMapper());
	    Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, 150);
	    // Passing null as ChartRenderingInfo means no entity or layout information is collected.
	    chart.draw(g2, r2D, null);
	    g2.dispose();
	    Image image = null;
		try {
			image = Image.getInstance(tp);
			image.setAlignment(Image.ALIGN_CENTER);
		} catch (BadElementException e) { LOG.error(e.getMessage()); }


		return image;
		
	}
	
	/**
	 * Helper method to create the pH results section of the certificate.  It builds the
	 * table from two columns, one with the pH data table and the other with
	 * the coefficients table.
	 * 
	 * @return table 
	 */
	private PdfPTable createResultsTable() {

		// A 2:1 split over 80% of the width gives the data table about 53% of the page and the
		// coefficients about 27%.
		float[] colsWidth = { 2f, 1f }; 

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(80); 
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		// Each nested table goes into an empty cell through addElement, so it keeps its own width
		// percentage and alignment inside that cell.
		PdfPCell leftColumn = new PdfPCell();				
		leftColumn.addElement(createCoreDataTable());
		leftColumn.setBorder(PdfPCell.NO_BORDER);

		table.addCell(leftColumn);
		
		PdfPCell rightColumn = new PdfPCell(); 
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(PdfPCell.NO_BORDER);

		table.addCell(rightColumn);

		return table;
		
	}
	
	@Override
	protected String getCalibrationID() {
		return null;
	}
	
	@Override
	protected Paragraph getCalibrationInfo() {
		
		Paragraph calibrationParagraph = new Paragraph();
		calibrationParagraph.setFont(HELVETICA_12_BOLD);
		
		PdfPTable table = createResultsTable();
		// Leaves 60 points between the results table and the plot added after it.
		table.setSpacingAfter(60f);
		calibrationParagraph.add(table);
		calibrationParagraph.add(createCoreResidualPlot());
		
		return calibrationParagraph;
	}
	
	@Override
	protected String getFileName() {
		return this.calibrationInfo.getFileName();
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		
		// Add the logger information as a block
		String loggerInfo = this.calibrationInfo.getMarketingName() + "    s/n: " + this.calibrationInfo.getSerialNumber() 
		+ "\nSensor: " + this.calibrationInfo.getSensor() + "    s/n: " + this.calibrationInfo.getSensorSerial()
		+ "\nChannel: " + this.calibrationInfo.getChannelIndex()  
		+ "    Range: " + this.calibrationInfo.getChannelRanging();
		Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_12_BOLD);	
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);  
		loggerInfoParagraph.setSpacingAfter(40f);
		
		return loggerInfoParagraph;
	}

	@Override
	protected long getMeasurementDate() {
		return this.calibrationInfo.getMeasurementDate();
	}

	@Override
	protected String getMetadataTitle() {
		// The metadata title and the subject carry the same text; for example, serial 12345 gives
		// "12345 pH calibration".
		return this.calibrationInfo.getSerialNumber() + " pH calibration";
	}
	
	@Override
	public String getOperator() {
		return this.calibrationInfo.getOperator();
	}
	
	@Override
	public float getSpacingBeforeCalibrationDate() {
		return 200f;
	}
	
	@Override
	protected String getSubject() {
		return this.calibrationInfo.getSerialNumber() + " pH calibration";
	}

	@Override
	protected String getTitle() {
		return titleText;
	}

}
