/*
 * Builds a dissolved oxygen calibration certificate PDF from one
 * DissolvedOxygenCalibrationCertificateInformation object, which every content hook reads.
 * getCalibrationInfo stacks two tables. The first is a results table with the per-point data
 * beside the coefficients. The second, a narrower table below it, lists the calibration
 * conditions. getBytes takes the base class's rendered bytes and stamps an equation page beneath
 * the first page's content. If reading or stamping fails, it logs the error and returns the bytes
 * unchanged.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.jalrivio.ruskin.data.calibration.CalibrationCondition;
import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationData;
import com.jalrivio.ruskin.images.Activator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class DissolvedOxygenPDFCertificate extends PDFCertificate {

	private final static Logger LOG = Logger.getLogger(DissolvedOxygenPDFCertificate.class);
	
	private final String titleText = "DO Calibration Certificate";
	
	protected final String tableTitle4 = "Coefficients";
	
	
	/**
	 * The order must match the switch in createCoreDataTable: column 0 is the method, 1 is the
	 * reference percentage and 2 is the voltage ratio. The trailing newlines add a blank line
	 * under each heading.
	 */
	private final String[] coreDataHeadings = {
			"Reference\nmethod\n"	,
			"Reference\n(%)\n"		,
			"Voltage\nRatio, Vr\n" 	
	};
	
	private final String CALIBRATION_CONDITIONS = "Calibration conditions";
	
	/**
	 * Protected so subclasses can read the same calibration source when overriding the table
	 * builders.
	 */
	protected final DissolvedOxygenCalibrationCertificateInformation calibrationInfo;

	
	public DissolvedOxygenPDFCertificate( DissolvedOxygenCalibrationCertificateInformation calibration ){
		calibrationInfo = calibration;
	}

	
	private void addCalibrationConditions( PdfPTable table ){

		// The heading cell spans every column of the table, so it occupies a full row of its own.
		table.addCell( getCell( CALIBRATION_CONDITIONS, HELVETICA_10_BOLD, table.getNumberOfColumns() ) );
		
		//we have to add the conditions in pairs
		for( CalibrationCondition condition : calibrationInfo.getCalibrationConditions() ){
			
			// Each condition fills exactly one two-column row: the parameter name, then the value
			// and units joined by a space, e.g. value 25 with units C gives "25 C".
			table.addCell( getCell( condition.getParameter(), TABLE_VALUE_SMALL_TEXT, 1 ) );

			String text = condition.getValue() + " " + condition.getUnits();
			table.addCell( getCell( text , TABLE_VALUE_SMALL_TEXT, 1 ) );

		}
		
	}
	
	
	/**
	 * Stamps the equation PDF onto the first page of the given certificate.
	 * 
	 * 
	 * Note that this method makes the assumption that the PDF you're reading in consists of a single page only.
	 * Moreover that page needs to be the correct size e.g. could be blank page in the equation file.
	 */
	protected byte[] addEquation( byte[] bytes ){
		
		// The equation file is resolved as a resource inside the images plug-in bundle rather than
		// from a fixed file system path.
		Bundle bundle = Activator.getDefault().getBundle();
		org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path( "icons/factory/certificate/DO_Equation.pdf" );
		URL url = FileLocator.find( bundle, path, Collections.emptyMap());
		
		try{

			// opening the output stream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// the input PDF to which we want to add an equation
			PdfReader document = new PdfReader( bytes );

			// toFileURL gives a file-system URL for the bundle entry, which lets the path be
			// opened with a plain FileInputStream.
			PdfReader equation = new PdfReader( new FileInputStream( FileLocator.toFileURL( url ).getPath() ) );
			PdfStamper stamper = new PdfStamper( document, baos );
			// Only page 1 of the equation file is imported.
			PdfImportedPage page = stamper.getImportedPage( equation , 1 );
			// Under-content draws beneath the existing page content, so the certificate's text and
			// tables print on top of the equation.
			PdfContentByte background = stamper.getUnderContent( 1 );
			// The imported page is placed with its lower-left corner at (120, -180) points. The
			// negative y shifts it down the page.
			background.addTemplate( page, 120, -180 );
			// Closing the stamper writes the finished document into baos, so it must happen before
			// toByteArray.
			stamper.close();
			return baos.toByteArray();

		}catch( FileNotFoundException e ){
			LOG.error( e.getMessage() );
		}catch( IOException e ){
			LOG.error( e.getMessage() );
		}catch( DocumentException e ){
			LOG.error( e.getMessage() );
		}

		// if for some reason we failed to add the equation we just return the old bytes - that way
		// the program can continue uninterrupted i.e. without an exception
		return bytes;

	}
	
	private PdfPTable createCalibrationConditionsTable(){
	
		float[] colsWidth = new float[] { 1, 1 };
		PdfPTable table = new PdfPTable(colsWidth);
		
		// Narrower than the results table, at 40% of the width and centred.
		table.setWidthPercentage(40);
		table.setHorizontalAlignment( Element.ALIGN_CENTER );
		
		table.getDefaultCell().setBorder( Rectangle.NO_BORDER );

		addCalibrationConditions( table );
		
		return table;
		
	}
	
	protected PdfPTable createCoefficientsTable(){
		
		// The label column is 0.7 as wide as the value column.
		float[] colsWidth = new float[]{ 0.7f, 1 };
		PdfPTable table = new PdfPTable(colsWidth);
		
		table.setWidthPercentage( 100 );
		table.setHorizontalAlignment( Element.ALIGN_RIGHT );
		
		table.getDefaultCell().setBorder( Rectangle.NO_BORDER );
		
		Paragraph tableHeading1 = new Paragraph( tableTitle4, HELVETICA_10_BOLD );
		PdfPCell title1 = new PdfPCell( tableHeading1 );
		title1.setBorderWidth( 0 );
		title1.setHorizontalAlignment( Element.ALIGN_RIGHT );
		title1.setVerticalAlignment( Element.ALIGN_TOP );
		title1.setPaddingBottom( 5 );
		title1.setColspan( 2 );
		table.addCell( title1 );
		
		// Only the "C" coefficient set is listed for dissolved oxygen.
		addCoefficients( table, "C", calibrationInfo.getCoefficients() );
			
		return table;

	}
	
	
	
	/**
	 * Returns a table containing the core calibration data.
	 * May be a sub-table of the larger analysis results table.
	 * 
	 * @return the non-null core data table.
	 */
	protected PdfPTable createCoreDataTable() {
		
		// The inner loop is bounded by this array's length, so the width count, the headings and
		// the switch cases must all stay at three.
		float[] colsWidth = new float[] { 1 , 1 , 1 };

		PdfPTable table = new PdfPTable(colsWidth);
		
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		for (String heading : getCoreDataHeadings()) {
			
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_12_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
			table.addCell(title);
			
		}
		
		DissolvedOxygenCalibrationData data = calibrationInfo.getData();
		String text;
		Font font = TABLE_VALUE_SMALL_TEXT;
		
		// The row count comes from the reference array. The voltage ratio and reference method
		// arrays need at least as many entries, or indexing throws ArrayIndexOutOfBoundsException.
		for( int i = 0; i < data.getReference().length; i++ ){
			for( int j= 0; j < colsWidth.length; j++ ){
				switch( j ){
					
					case 1:
					
						// The reference value shows 3 decimals, e.g. 100 prints "100.000". The
						// voltage ratio below shows 7 decimals.
						text = String.format( "%.3f", data.getReference()[i] );
						
						break;
						
					case 2:
						
						//Vr
						text = String.format( "%.7f", data.getVoltageRatio()[i] );
						
						break;
					default:
					
						// Column 0 shows the reference method text as stored, with no formatting.
						text = data.getReferenceMethod()[ i ];
						
						break;
				
				}
				
				Paragraph p = new Paragraph( text, font );
				PdfPCell cell = new PdfPCell( p );
				cell.setBorderWidth( 0 );
				cell.setHorizontalAlignment( Element.ALIGN_RIGHT );
				cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
				
				table.addCell( cell );
				
			}
		}
		
		return table;
		
	}
	
	
	protected PdfPTable createResultsTable(){
		
		float[] colsWidth = new float[] { 3, 1 };
		PdfPTable table = new PdfPTable(colsWidth);
		
		// 80% width with a 3:1 ratio, so the data table gets three quarters of that width and the
		// coefficients one quarter.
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
	
	
	@Override
	public byte[] getBytes() {
		// The equation is stamped after the base class has produced the complete document.
		byte[] bytes = super.getBytes();
		return addEquation( bytes );
	}


	@Override
	protected String getCalibrationID() {
		return null;
	}


	@Override
	protected Paragraph getCalibrationInfo() {
	
		Paragraph calibrationParagraph = new Paragraph();
		// The tables set their own cell fonts, so this font only affects any plain text added to
		// the paragraph.
		calibrationParagraph.setFont( HELVETICA_12_BOLD );
		PdfPTable table = createResultsTable();
		// Leaves 20 points between the results and the conditions table below.
		table.setSpacingAfter( 20 );
		calibrationParagraph.add( table );
		table = createCalibrationConditionsTable();
		calibrationParagraph.add( table );
		
		return calibrationParagraph;
		
	}
	
	/**
	 * Unlike the data cells, these cells are left aligned. The column span lets one cell cover a
	 * whole row, as the conditions heading does.
	 */
	private PdfPCell getCell( String text, Font font, int columnSpan ){
		
		Paragraph p = new Paragraph( text, font );
		PdfPCell cell = new PdfPCell( p );
		
		cell.setBorderWidth( 0 );
		cell.setHorizontalAlignment( Element.ALIGN_LEFT );
		cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
		cell.setColspan( columnSpan );
		
		return cell;
		
	}

	public String[] getCoreDataHeadings() {
		// Returns a copy so callers cannot change the headings that createCoreDataTable reads.
		// Subclasses can override it to relabel the columns.
		return coreDataHeadings.clone();
	}

	
	@Override
	protected String getFileName() {
		return calibrationInfo.getFileName();
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		// Displays the instrument name, serial, sensor etc.
		String loggerInfo =	calibrationInfo.getMarketingName() +
							"    s/n: " + calibrationInfo.getSerialNumber() + "\n" +
							"Sensor: " + calibrationInfo.getSensor() +
							"    s/n: " + ( calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial() ) + "\n" +
							"Channel: " + calibrationInfo.getChannelIndex() + "    Range: " + calibrationInfo.getChannelRanging();

		Paragraph loggerInfoParagraph = new Paragraph( loggerInfo, HELVETICA_12_BOLD );
		loggerInfoParagraph.setAlignment( Element.ALIGN_CENTER );
		loggerInfoParagraph.setSpacingAfter( 40 );
		return loggerInfoParagraph;
	}


	@Override
	protected long getMeasurementDate() {
		return calibrationInfo.getMeasurementDate();
	}


	@Override
	protected String getMetadataTitle() {
		return calibrationInfo.getSerialNumber() + " DO calibration";
	}

	
	
	@Override
	public String getOperator() {
		return calibrationInfo.getOperator();
	}
	
	
	@Override
	public float getSpacingBeforeCalibrationDate() {
		return 340f;
	}


	@Override
	protected String getSubject() {
		return calibrationInfo.getSerialNumber() + " DO calibration";
	}
	
	@Override
	protected String getTitle() {
		return titleText;
	}


}
