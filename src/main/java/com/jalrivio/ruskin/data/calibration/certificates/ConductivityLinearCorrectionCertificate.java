/*
 * Builds a conductivity calibration certificate PDF from an RSKDataset and a CalibrationModel,
 * which are both fixed at construction and read by every content hook. The overrides supply the
 * title, instrument line, metadata and calibration body to the PDFCertificate base. getBytes then
 * passes the rendered bytes through addEquation, which picks an equation overlay from the
 * channel's equation name. The calibration body is nested tables: getCalibrationInfo wraps
 * createResultsTable. That table sets the per-point data table beside the coefficients table,
 * which lists the core "C" coefficients and then the correction "X" coefficients.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ConductivityLinearCorrectionCertificate extends PDFCertificate{
	
	
	/**
	 * Number format that prints values as whole numbers only and does not parse; parse always
	 * returns null.
	 */
	public static class AxisFormat extends NumberFormat {

		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo,
				FieldPosition pos) {
			
			Double numberDouble = number;

			// intValue truncates toward zero, so 12.9 prints "12" and -3.7 prints "-3". Values
			// outside int range clamp to Integer.MAX_VALUE or MIN_VALUE, and NaN prints "0".
			return toAppendTo.append( numberDouble.intValue() );
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo,
				FieldPosition pos) {
			return toAppendTo.append( number );

		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return null; // Parsing is not supported
		}
		
	}

	private static final Logger LOG = Logger.getLogger(ConductivityLinearCorrectionCertificate.class);
	
	private static final String TITLE_TEXT = "Conductivity Calibration Certificate";
	private static final String TABLE_TITLE = "Coefficients";
	
	
	/**
	 * One table column per heading, and the four cells added per row in createCoreDataTable must
	 * stay in this order.
	 */
	private final String[] coreDataHeadings = {	"Reference\n(mS/cm)"	,
												"Raw\n(VR)"			,
												"Calibrated\n(mS/cm)"	, 
												"Residual\n(mS/cm)" 	};
	
	
	// We need to keep a copy of the calibration information
	private final CalibrationModel model;
	private final RSKDataset dataset;

	public ConductivityLinearCorrectionCertificate( RSKDataset dataset, CalibrationModel model ){
		this.model = model;
		this.dataset = dataset;
	}
	
	
	/**
	 * Coefficient cells are borderless and right aligned, so labels and values line up against the
	 * right edge of their columns.
	 */
	@Override
	protected void addCoefficientCell(PdfPTable table, Font font, String data) {
		
		Paragraph p = new Paragraph( data, font );
		PdfPCell cell = new PdfPCell( p );
		cell.setBorderWidth( 0 );
		cell.setHorizontalAlignment( Element.ALIGN_RIGHT );
		cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
		
		table.addCell( cell );

	}
	
	@Override
	protected void addCoefficients(PdfPTable table, String prefix, double[] coeffs) {
		
		// Each coefficient adds two cells, a label and a value, filling one row of the two-column
		// coefficient table. With prefix "C" and three coefficients, the rows are labelled C0:,
		// C1: and C2:.
		for( int i = 0; i < coeffs.length; i++ ){
			
			addCoefficientCell( table, COEFFICIENT_SMALL_TEXT_8, prefix + i + ":" );
			addCoefficientCell( table, COEFFICIENT_SMALL_TEXT_8, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat( coeffs[i], Locale.ENGLISH ) );

		}
		
	}
	
	protected byte[] addEquation( byte[] bytes ){
		
		String equation = model.getChannel().getEquation();
		
		// A switch on a String throws NullPointerException if the channel has no equation. Any
		// name not listed falls to default and returns the bytes unchanged, so the certificate is
		// still produced without an overlay.
		switch( equation ){
		case "corr_cond":
			
			// Each equation file gets its own x,y offset for placing it on the page.
			return addEquation( bytes, "icons/factory/certificate/corr_cond.pdf"	, 60, -80 );

		case "corr_cond1":
			return addEquation( bytes, "icons/factory/certificate/corr_cond1.pdf"	, -60, -120 );	

		case "corr_cond2":
			return addEquation( bytes, "icons/factory/certificate/corr_cond2.pdf"	, -20, -120 );	
		
		case "corr_cond3":
			return addEquation( bytes, "icons/factory/certificate/corr_cond3.pdf"	, -20, -120 );	

		default:
			return bytes;

		}

		
	}
	
	protected PdfPTable createCoefficientsTable(){
		
		
		// A 1:2 width ratio gives the label column one third of the table.
		float[] colsWidth = new float[]{ 1, 2 };
		PdfPTable table = new PdfPTable(colsWidth);
		
		table.setWidthPercentage(100);
		table.setHorizontalAlignment( Element.ALIGN_RIGHT );
		
		table.getDefaultCell().setBorder( Rectangle.NO_BORDER );
		
		Paragraph tableHeading1 = new Paragraph( TABLE_TITLE, HELVETICA_10_BOLD );
		PdfPCell title1 = new PdfPCell( tableHeading1 );
		title1.setBorderWidth( 0 );
		title1.setHorizontalAlignment( Element.ALIGN_RIGHT );
		title1.setVerticalAlignment( Element.ALIGN_BOTTOM );
		title1.setPaddingBottom( 5 );
		// The title spans both columns so it sits on its own row above the label/value pairs.
		title1.setColspan( 2 );
		table.addCell( title1 );
		
		IL2Calibration calibration = model.getCalibration();
		
		// Rows appear in call order, so every core coefficient is listed before any correction
		// coefficient.
		addCoefficients( table, "C", calibration.getCoreCoefficients() );
		addCoefficients( table, "X", calibration.getCorrectionCoefficients() );

		return table;

	}
	
	
	
	/**
	 * Returns a table containing the core calibration data.
	 * May be a sub-table of the larger analysis results table.
	 * 
	 * @return the non-null core data table.
	 */
	private PdfPTable createCoreDataTable() {
		
		// The column count follows the headings array, giving four equal-width columns.
		float[] colsWidth = new float[coreDataHeadings.length];
		Arrays.fill(colsWidth, 1);
		PdfPTable table = new PdfPTable(colsWidth);
		
		table.setSpacingAfter(10);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		for (String heading : coreDataHeadings) {
			
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_8_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
			table.addCell(title);
			
		}
		
		// Each calibration point adds one row. The raw value shows 6 decimals and the others show
		// 5. With no points, the table holds only the heading row.
		for( CalibrationModel.CalibrationData data : model.getCalibrationData() ){
			
			table.addCell(getTableDataCell(5, data.getConvertedReferenceValue(), TABLE_VALUE_SMALL_TEXT));
			table.addCell(getTableDataCell(6, data.getAverageRawValue(), TABLE_VALUE_SMALL_TEXT));
			table.addCell(getTableDataCell(5, data.getAverageCalibratedValue(), TABLE_VALUE_SMALL_TEXT));
			table.addCell(getTableDataCell(5, data.getCalibrationResidual(), TABLE_VALUE_SMALL_TEXT));
			
		}
	
		return table;
	
	}
	
	private PdfPTable createResultsTable(){
	
		// A 3:1 ratio gives the data table three quarters of the width and the coefficients one
		// quarter.
		float[] colsWidth = new float[] { 3, 1 };
		PdfPTable table = new PdfPTable(colsWidth);
		
		table.setWidthPercentage(100);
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
	
	
	@Override
	public byte[] getBytes() {
		// The equation is stamped onto the already rendered document, so it must come after
		// super.getBytes.
		byte[] bytes = super.getBytes();
		return addEquation( bytes );
	}


	@Override
	protected String getCalibrationID() {
		return null;
	}


	@Override
	protected Paragraph getCalibrationInfo() {
	
		// A single-column wrapper that narrows the results to 90% of the page width and centres
		// them.
		float[] colsWidth = new float[] { 1 };
		PdfPTable table = new PdfPTable(colsWidth);
		
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		table.addCell(createResultsTable());

		Paragraph p = new Paragraph();
		p.add( table );
		
		return p;
	
	}

	
	@Override
	protected String getFileName() {
		return null;
	}

	
	@Override
	protected Paragraph getInstrumentInfo() {
	
		Paragraph loggerInfoParagraph = new Paragraph( model.getInstrumentInfo(), HELVETICA_10_BOLD );
		loggerInfoParagraph.setAlignment( Element.ALIGN_CENTER );
		loggerInfoParagraph.setSpacingAfter( 30 );
		return loggerInfoParagraph;
		
	}


	@Override
	protected long getMeasurementDate() {
		// The logging start of the dataset is used as the measurement date.
		return dataset.getLoggingStart();
	}


	@Override
	protected String getMetadataTitle() {
		return dataset.getLoggerSerial() + " conductiity calibration";
	}

	@Override
	public String getOperator() {
		// The operator comes from the runtime options, not from the dataset or model.
		return RuntimeOptions.getOperator();
	}

	@Override
	public float getSpacingBeforeCalibrationDate() {
		return 0;
	}
	
	
	@Override
	protected String getSubject() {
		return dataset.getLoggerSerial() + " conductiity calibration";
	}
	
	
	private PdfPCell getTableDataCell(int decimals, double data, Font font) {
		
		// The format pattern is built from the decimals argument. With 5 it becomes "%.5f", so
		// 0.1234567 prints "0.12346". String.format uses the JVM default locale for the decimal
		// separator.
		PdfPCell cell = new PdfPCell(new Phrase(String.format("%." + decimals + "f", data), font));
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		
		return cell;
	
	}
	

	@Override
	protected String getTitle() {
		return TITLE_TEXT;
	}

}
