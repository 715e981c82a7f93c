/*
 * Builds the fluorometer calibration PDF certificate from a
 * FluorometerCalibrationCertificateInformation held in one final field. The calibration section
 * joins a results table (a five-column data table with a temperature footer beside a coefficients
 * table) with a residual plot. JFreeChart draws that plot into a template created from the
 * inherited docWriter, so the writer must already be open when getCalibrationInfo runs. getBytes
 * takes the finished document from the superclass and then stamps a bundled equation page beneath
 * page one. If the stamping fails, the unstamped bytes are returned.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTemplate;
import com.jalrivio.ruskin.data.calibration.FluorometerCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.calibration.FluorometerCalibrationData;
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

public class FluorometerPDFCertificate extends PDFCertificate {

	
	private static final Logger LOG = Logger.getLogger(FluorometerPDFCertificate.class);
	
	private final String titleText = "Fluorometer Calibration Certificate";
	private final String tableTitle4 = "Coefficients";
	private final String coreDataHeadings[] = {"Reference\nmethod\n", "Reference\n", "Voltage\nRatio, Vr\n", "Measured\n", "Calibration\nError\n"};

	private final String plotTitle = "Calibration error vs. Chlorophyll a";
	private final String plotXAxisLabel = "Chl (" + 'u' + "g/l) ";
	private final String plotYAxisLabel = "Error (" + 'u' + "g/l) ";

	private final String TEMPERATURE = "Temperature: ";
	private final String TEMPERATURE_UNITS = "" + (char) 0x00B0 + "C";
	
	/**
	 * This is set once in the constructor, and every table, header and metadata getter reads from
	 * it.
	 */
	private final FluorometerCalibrationCertificateInformation calibrationInfo;

	public FluorometerPDFCertificate(FluorometerCalibrationCertificateInformation calibration) {
		calibrationInfo = calibration;
	}
	

	/**
	 * Adds the equation to the certificate by stamping it onto the
	 * 'underContent' of the first page.
	 * @param bytes, the incomplete certificate
	 * @return the certificate including the equation, as a byte[]
	 */
	private byte[] addEquation(final byte[] bytes)	{
		// The equation page is a PDF shipped inside the images bundle. FileLocator.toFileURL later
		// turns the found entry into a file-system path that FileInputStream can open.
		final Bundle bundle = Activator.getDefault().getBundle();
		Path path = new Path("icons/factory/certificate/FL(CHL)_Equation.pdf");
		URL url = FileLocator.find(bundle, path, Collections.emptyMap());
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// the original document
            PdfReader document = new PdfReader(bytes);
            // the equation document
            PdfReader equation = new PdfReader(new FileInputStream(FileLocator.toFileURL(url).getPath()));
            // we create a stamper to add content to the original document
            PdfStamper stamper = new PdfStamper(document, baos);
            // Page 1 of the equation PDF becomes a reusable template inside the stamper.
            PdfImportedPage page = stamper.getImportedPage(equation, 1);
            // The under-content layer is drawn beneath the existing page content, so the equation
            // does not cover the certificate text.
            PdfContentByte background = stamper.getUnderContent(1);
            // The offsets are in PDF points from the lower-left corner; the negative y moves the
            // imported page down 130 points.
            background.addTemplate(page, 120, -130);
            // Closing the stamper writes the complete stamped document into baos, so it must come
            // before toByteArray.
            stamper.close();
			return baos.toByteArray();
		} catch (FileNotFoundException e) {
			// Every failure is only logged, and execution falls through to return the original
			// bytes, so a certificate is still produced without the equation.
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		} catch (DocumentException e) {
			LOG.error(e.getMessage());
		}
		// if all else hath failed
		return bytes;
	}

	/**
	 * Creates a two-column table containing the polynomial coefficients.
	 * @return the formatted table
	 */
	private PdfPTable createCoefficientsTable() {
		
		// The two equal columns hold a coefficient label and its value.
		final float colsWidth[] = {1, 1};
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

		Paragraph tableHeading1 = new Paragraph(tableTitle4, HELVETICA_10_BOLD);
		PdfPCell title1 = new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title1.setVerticalAlignment(Element.ALIGN_TOP);
		title1.setPaddingBottom(5);
		title1.setColspan(2);
		table.addCell(title1);
		
		addCoefficients(table, "C", calibrationInfo.getCoefficients());
		
		return table;
	}
	
	/**
	 * Adds the calibration data to the certificate
	 * @return the formatted table
	 */
	private PdfPTable createCoreDataTable() {
		// The five widths match the five headings; the wider first column holds the
		// reference-method text.
		final float colsWidth[] = {1.5f, 1f, 1f, 1f, 1.2f};
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

		for (String heading : coreDataHeadings) {
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_12_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
			table.addCell(title);
		}
		
		FluorometerCalibrationData data = calibrationInfo.getData();
		Font font = TABLE_VALUE_SMALL_TEXT_8; 

		// The row count comes from the reference array, so the method, ratio, measured and error
		// arrays must each be at least that long.
		for (int i = 0; i < data.getReference().length; i++) {
			for (int j = 0; j < colsWidth.length; j++) {
				String dataString;
				switch (j) {
				case 0:
					// The method text goes in verbatim, unlike the numeric columns.
					dataString = data.getReferenceMethod()[i];
					break;
				case 1:
					dataString = String.format("%.3f", data.getReference()[i]);
					break;
				case 2:
					dataString = String.format("%.7f", data.getVoltageRatio()[i]);
					break;
				case 3:
					dataString = String.format("%.3f", data.getMeasured()[i]);
					break;
				case 4:
					dataString = String.format("%.3f", data.getCalibrationError()[i]);
					break;
				default:
					dataString = "";
					break;
				}
				Paragraph p = new Paragraph(dataString, font);
				PdfPCell cell = new PdfPCell(p);
				cell.setBorderWidth(0);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				table.addCell(cell);
			}
		}

		// The leading newline opens a gap above the temperature line. For example, 20.04 is
		// printed as "Temperature: 20.0" followed by the units.
		Paragraph p = new Paragraph(
				"\n" + TEMPERATURE + 
				String.format("%.1f", calibrationInfo.getTemperature()) + " " + TEMPERATURE_UNITS, font);
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		// Spanning all five columns makes the temperature a complete row of its own, so the table
		// does not end on a partly filled row.
		cell.setColspan(colsWidth.length);
		table.addCell(cell);

		return table;
	}

	private Image createCoreResidualPlot() {
		final FluorometerCalibrationData data = calibrationInfo.getData();
		// Each point is (reference, error). The loop is bounded by the error array, so the
		// reference array must be at least as long.
		XYSeries series = new XYSeries("Residuals");
		for (int i = 0; i < data.getCalibrationError().length; i++) {
			series.add(data.getReference()[i], data.getCalibrationError()[i]);
		}
			    
		XYDataset xyDataset = new XYSeriesCollection(series);
		
		// The chart theme is static ChartFactory state, so this also applies to any chart created
		// later through ChartFactory.
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		// The three false arguments turn off the legend, tooltips and URLs.
		JFreeChart chart = ChartFactory.createXYLineChart(	plotTitle, plotXAxisLabel, plotYAxisLabel, xyDataset, 
															PlotOrientation.VERTICAL, false, false, false);
        // This replaces the default title with a 12-point bold Helvetica title.
        chart.setTitle(new TextTitle(plotTitle, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 12)));
        chart.setBackgroundPaint(Color.white);
        chart.setBorderVisible(false);
        
        final XYPlot xyplot = (XYPlot) chart.getPlot();
        final ValueAxis axisV = xyplot.getRangeAxis();
        // The error axis is fixed at -10 to 10, so errors beyond that range fall outside the drawn
        // area.
        axisV.setRange(-10, 10);
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)xyplot.getRenderer();
        // Filled markers are drawn at each point on the line.
        renderer.setShapesVisible(true);
        renderer.setShapesFilled(true);
        renderer.setSeriesVisible(0, false);
        renderer.setSeriesVisible(0, true);

		// The template is 500 by 150 points, and the chart is drawn to exactly that rectangle.
		PdfContentByte dc = docWriter.getDirectContent();
		PdfTemplate tp = dc.createTemplate(500, 150);
		// DefaultFontMapper maps the AWT fonts used by JFreeChart to PDF fonts.
		Graphics2D g2 = tp.createGraphics(500, 150, new DefaultFontMapper());
		Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, 150);
		chart.draw(g2, r2D, null);
		g2.dispose();
		// This stays null if wrapping the template fails.
		Image image = null;
		try {
			image = Image.getInstance(tp);
			image.setAlignment(Element.ALIGN_CENTER);
		} catch (BadElementException e) {
			LOG.error(e.getMessage());
		}
		return image;
	}

	/**
	 * Creates a table of all the result data to go on the certificate
	 * @return results table, ready for certificate insertion
	 */
	private PdfPTable createResultsTable() {
		// At 3:1 across 90% of the page, the data table gets about 67% and the coefficients about
		// 22%.
		final float colsWidth[] = {3, 1};
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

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
	public byte[] getBytes() {
		// The equation can only be stamped once the superclass has produced complete PDF bytes.
		byte[] bytes = super.getBytes();
		return addEquation(bytes);
	}

	@Override
	protected String getCalibrationID() {
		return null; // this certificate carries no calibration ID
	}
	
	@Override
	protected Paragraph getCalibrationInfo() {
		Paragraph calibrationParagraph = new Paragraph();
		calibrationParagraph.setFont(HELVETICA_12_BOLD);
		PdfPTable table = createResultsTable();
		// Sixty points separate the tables from the residual plot added next.
		table.setSpacingAfter(60);
		calibrationParagraph.add(table);
		calibrationParagraph.add(createCoreResidualPlot());
		return calibrationParagraph;
	}

	@Override
	protected String getFileName() {
		return calibrationInfo.getFileName();
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		// This header also includes the channel range after the channel index.
		final String loggerInfo = new StringBuilder()
				.append(calibrationInfo.getMarketingName())
				.append("    s/n: ").append(calibrationInfo.getSerialNumber())
				.append("\nSensor: ").append(calibrationInfo.getSensor())
				.append("    s/n: ").append(calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial())
				.append("\nChannel: ").append(calibrationInfo.getChannelIndex())
				.append("    Range: ").append(calibrationInfo.getChannelRanging())
				.toString();
		Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_12_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(40);
		return loggerInfoParagraph;
	}

	@Override
	protected long getMeasurementDate() {
		return calibrationInfo.getMeasurementDate();
	}

	@Override
	protected String getMetadataTitle() {
		// This builds the same text as getSubject: the serial number followed by " Fluorometer
		// calibration".
		return  new StringBuilder()
				.append(calibrationInfo.getSerialNumber())
				.append(" Fluorometer calibration")
				.toString();
	}
	
	@Override
	public String getOperator() {
		return calibrationInfo.getOperator();
	}

	@Override
	public float getSpacingBeforeCalibrationDate() {
		// 200 points, less than the Rinko certificate's 260.
		return 200;
	}

	@Override
	protected String getSubject() {
		return  new StringBuilder()
		.append(calibrationInfo.getSerialNumber())
		.append(" Fluorometer calibration")
		.toString();
	}

	@Override
	protected String getTitle() {
		return titleText;
	}
}
