/*
 * Builds a fixed-layout PDF record for one logger: an identification block, a configuration table
 * of capabilities, a factory-default setup table and a technician signature. getBytes is the entry
 * point. It derives the identification text from JSON and hands it to populateDocument, which
 * creates the document and adds the logo, title, text and both tables. The rendered bytes are then
 * signed. The identification text can instead come from an Instrument template through
 * getIdTextFromTemplate and be passed to populateDocument directly.
 */
package com.jalrivio.ruskin.data.pdf;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.configuration.json.model.Instrument;

import java.io.IOException;
import java.util.Locale;

public class PersonalityRecordPdf extends PdfDocument {

	private static final String TITLE = "Personality Record";
	/**
	 * Used as the width percentage of the outer section tables, so each spans the full available
	 * width.
	 */
	private static final int MAX_PAGE_WIDTH = 100;
	
	public PersonalityRecordPdf() {
		super(PdfUtils.getFacilityDocumentSize(), 30, 30, 20, 20);
	}
	
	public static byte[] getBytes(JsonNode json, String technician) throws IOException {
		String loggerIdText = getIdTextFromJson(json);
		
		PdfDocument document = populateDocument(loggerIdText);
		
		// The signature image is looked up by technician name, and the same name is passed again
		// to addSignature along with the rendered document bytes; the signed bytes are what the
		// caller receives.
		return addSignature(300, 70, document.getByteArray(),
				PdfUtils.getSignatureBytes(technician), technician);
	}
	
	public static String getIdTextFromJson(JsonNode json) throws IOException {
		// Requires configuration.id in the JSON: JsonNode.get returns null for a missing field, so
		// a missing configuration, id, productname, product or serial node ends in a
		// NullPointerException rather than an empty line.
		JsonNode id = json.get("configuration").get("id");
		
		StringBuilder builder = new StringBuilder();
		builder.append(id.get("productname").asText()).append("\n");
		builder.append(id.get("product").asText()).append("\n");
		builder.append("s/n: ").append(id.get("serial").asText());
		
		// Firmware and fwtype are optional and independent. With firmware 1.5 and fwtype 2 the
		// last line reads "s/n: 123 fw: 1.50(2)". The English locale with the comma flag prints
		// 1234.5 as "1,234.50" whatever the default locale is. With only fwtype present, "(2)"
		// follows the serial directly.
		if(id.has("firmware")) {
			builder.append(" ");
			builder.append("fw: ").append(String.format(Locale.ENGLISH,
					"%,.2f", id.get("firmware").asDouble()));
		}
		if(id.has("fwtype")) {
			builder.append("(").append(id.get("fwtype").asInt()).append(")");
		}
		
		return builder.toString();
	}
	
	/**
	 * Generate logger identification text using logger template.
	 */
	public static String getIdTextFromTemplate(Instrument instrument) throws IOException {
		// Mirrors the JSON variant: name, then a part line built from part number and revision,
		// then serial. The space after the serial is added even when there is no CPU board, so the
		// text then ends in a space. Otherwise the firmware version and type follow, with the
		// version appended as returned, without number formatting.
		StringBuilder builder = new StringBuilder();
		
		builder.append(instrument.getName()).append("\n");
		builder.append(instrument.getPart().getNumber() + instrument.getPart().getRevision())
			.append("\n");
		builder.append("s/n: ").append(instrument.getSerialNumber());
		
		builder.append(" ");
		
		if(instrument.getCpuPcba() != null) {
			builder.append("fw: ").append(instrument.getCpuPcba().getFirmware().getVersion());
			builder.append("(").append(instrument.getCpuPcba().getFirmware().getType()).append(")");
		}
		
		return builder.toString();
	}
	
	public static PdfDocument populateDocument(String loggerIdText) throws IOException {
		PdfDocument document = new PersonalityRecordPdf();
		document.setFooter(PdfUtils.getStandardFooter());
				
		// Elements are added top to bottom: logo, title, identification text, configuration table,
		// defaults table.
		document.add(document.getFacilityLogo());
		
		PdfParagraph title = new PdfParagraph(TITLE, HELVETICA_20_BOLD);
		title.setAlignment(1);
		title.setSpacingAfter(5f);
		document.add(title);
		
		PdfParagraph loggerInfoParagraph = new PdfParagraph(loggerIdText, HELVETICA_10_BOLD);
		loggerInfoParagraph.setAlignment(1);
		loggerInfoParagraph.setSpacingAfter(10f);
		document.add(loggerInfoParagraph);
		
		PdfTable table = createConfigurationTable();
		table.setSpacingAfter(10);
		document.add(table);
		
		table = createDefaultsSection();
		table.setSpacingAfter(420);
		document.add(table);
		
		return document;
	}
	
	/**
	 * Two columns in a 1:3 ratio hold label and value. The heading cell's colspan equals
	 * colsWidth.length (2), so it fills a whole row before the capability rows.
	 */
	private static PdfTable createConfigurationTable() {
		float [] colsWidth = { 1f, 3f };
		PdfTable table = new PdfTable(colsWidth, Border.NONE);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(0);
		
		PdfTableCell category = new PdfTableCell(
				new PdfParagraph("Configuration", HELVETICA_14_BOLD), Border.NONE);
		category.setHorizontalAlignment(0);
		category.setVerticalAlignment(1);
		category.setPaddingBottom(5f);
		category.setColspan(colsWidth.length);
		table.addCell(category);
		
		createCapabilitesTable(table);
		
		return table;
	}
	
	/**
	 * Appends to and returns the table it is given. The subheading takes its colspan from the
	 * table's own column count, so it fills one row whatever widths the caller chose. The cells
	 * that follow come in label, value pairs that fill the two-column rows in order, so a single
	 * extra cell would shift every later pair.
	 */
	private static PdfTable createCapabilitesTable(PdfTable table) {
		PdfTableCell title = new PdfTableCell(
				new PdfParagraph("Capabilities", HELVETICA_12_BOLD), Border.NONE);
		title.setHorizontalAlignment(0);
		title.setVerticalAlignment(1);
		title.setPaddingBottom(2f);
		title.setColspan(table.getAbsoluteWidths().length);
		table.addCell(title);
		
		table.addCell(new PdfParagraph("Instrument01", HELVETICA_10_NORMAL));
		table.addCell(new PdfParagraph("RS-485 PNSTA 7/16 to ODI 12W receptacle", 
				HELVETICA_10_NORMAL));
		
		table.addCell(new PdfParagraph("Instrument02", HELVETICA_10_NORMAL));
		table.addCell(new PdfParagraph("RS-485 PNSTA 7/16 to MINK-10-CCPL", 
				HELVETICA_10_NORMAL));
		
		table.addCell(new PdfParagraph("Diagnostic", HELVETICA_10_NORMAL));
		table.addCell(new PdfParagraph("RS-232 MINK-10-FCRL", 
				HELVETICA_10_NORMAL));

		return table;
	}
	
	/**
	 * A single full-width column holds the heading row and then one cell that nests the defaults
	 * table, so the heading and the label/value rows stay in one table.
	 */
	private static PdfTable createDefaultsSection() {
		float [] colsWidth = { 1f };
		PdfTable table = new PdfTable(colsWidth, Border.NONE);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(1);
		
		PdfTableCell category = new PdfTableCell(new PdfParagraph(
				"Factory default setup", HELVETICA_14_BOLD), Border.NONE);
		category.setHorizontalAlignment(0);
		category.setVerticalAlignment(1);
		category.setPaddingBottom(5f);
		category.setColspan(colsWidth.length);
		table.addCell(category);

		PdfTableCell cell = new PdfTableCell(createDefaultsTable(), Border.NONE);
		table.addCell(cell);
		
		return table;
	}
	
	/**
	 * Label and value pairs in a 1:3 layout filling 100 percent of the cell that contains it; each
	 * baud rate is the fixed text 115200.
	 */
	private static PdfTable createDefaultsTable() {
		float [] colsWidth = { 1f, 3f };
		PdfTable table = new PdfTable(colsWidth, Border.NONE);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(0);
		
		table.addCell(new PdfParagraph("Instrument01 serial baudrate", 
				HELVETICA_10_NORMAL));
		table.addCell(new PdfParagraph("115200", 
				HELVETICA_10_NORMAL));
		
		table.addCell(new PdfParagraph("Instrument02 serial baudrate", 
				HELVETICA_10_NORMAL));
		table.addCell(new PdfParagraph("115200", 
				HELVETICA_10_NORMAL));
		
		table.addCell(new PdfParagraph("Diagnostic serial baudrate", 
				HELVETICA_10_NORMAL));
		table.addCell(new PdfParagraph("115200", 
				HELVETICA_10_NORMAL));
		
		return table;
	}
}
