/*
 * Builds a PDF report of one device's configuration and factory defaults from a JSON tree and
 * returns it as a byte array. getBytes opens a PDF document over an in-memory stream and hands it
 * to populateDocument, which adds a logo, a title, the identity block and then one section after
 * another, each made by a static create method that reads its part of the JSON and returns a
 * PdfPTable. Many sections nest other tables inside single cells, so the whole report is a stack
 * of tables whose column counts decide how cells wrap into rows. The class keeps no state between
 * calls; the JSON must carry every key that is read without a has() check, or the lookup fails.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.images.Activator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Static report builder; getBytes is its only public entry point and all other methods are private
 * helpers called from populateDocument.
 */
public class ShippingRecord
{
	private static final Logger LOG       = Logger.getLogger(ShippingRecord.class);
	/**
	 * Shared fonts used across every section; the sizes give a hierarchy of 20 for the page title,
	 * 14 for section headings, 12 for sub-headings and 10 for body text.
	 */
	private static final Font   HELVETICA_10_NORMAL = new Font(Font.HELVETICA, 10, Font.NORMAL);
	private static final Font   HELVETICA_10_BOLD   = new Font(Font.HELVETICA, 10, Font.BOLD);
	private static final Font   HELVETICA_12_BOLD   = new Font(Font.HELVETICA, 12, Font.BOLD);
	private static final Font   HELVETICA_14_BOLD   = new Font(Font.HELVETICA, 14, Font.BOLD);
	private static final Font   HELVETICA_20_BOLD   = new Font(Font.HELVETICA, 20, Font.BOLD);

	/**
	 * Column headings and labels printed in the tables; FACTORY_ALLOW also serves as the value
	 * that permission strings are matched against, case-insensitively.
	 */
	private static final String TITLE                          = "Personality Record";
	private static final String INDEX_TITLE                    = "#";
	private static final String TYPE_TITLE                     = "Type";
	private static final String NAME_TITLE                     = "Name";
	private static final String ADDRESS_TITLE                  = "Addr";
	private static final String LATENCY_TITLE                  = "Settle";
	private static final String CONVERSION_TITLE               = "Read";
	private static final String VISIBILITY_TITLE               = "Visibility";
	private static final String STATUS_TITLE                   = "Status";
	private static final String PCBA_TITLE                     = "PCBA";
	private static final String FACTORY_ALLOW                  = "Allowed";
	private static final String FACTORY_DENY                   = "Denied";
	private static final String GAIN_TITLE                     = "Gain";
	private static final String RANGE_TITLE                    = "Range";
	private static final String CONTROL_BIT_TITLE              = "Ctrl";
	private static final String DELAY_TITLE                    = "Delay";
	private static final String ZERO_OFFSET_TITLE              = "Zero offset";
	private static final String FULL_SCALE_TITLE               = "Full scale";
	private static final String INCREASE_GAIN_THRESHOLD_TITLE  = "Inc Gain";
	private static final String DECREASE_GAIN_THRESHOLD_TITLE  = "Dec Gain";

	/**
	 * Percentage of the available width between page margins that each table takes, so 100 fills
	 * the full width.
	 */
	private static final int MAX_PAGE_WIDTH = 100;

	PdfWriter docWriter;

	/**
	 * Builds the nested detail table for one BPR entry: a two-cell heading row and one row of four
	 * multi-line cells, holding settling and sampling values then calibration date and
	 * coefficients.
	 */
	private static PdfPTable createBPRDetailsTable(JsonNode bpr)
	{
		// Four relative widths give four columns; each heading below spans two, so the two
		// headings fill exactly the first row.
		float[] colsWidth = { 3f, 2f, 1f, 3f};

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		PdfPCell tableCell = null;

		for(Paragraph heading: new Paragraph[]{new Paragraph("Configuration", HELVETICA_10_BOLD), new Paragraph("Calibration", HELVETICA_10_BOLD)})
		{
			PdfPCell title = new PdfPCell(heading);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_LEFT);
			title.setVerticalAlignment(Element.ALIGN_MIDDLE);
			title.setPaddingBottom(2);
			title.setColspan(2);
			
			table.addCell(title);
		}
		
		// Labels and values are each one paragraph split by newlines, so the five labels line up
		// with the five values only while both strings keep the same order and count of lines.
		Paragraph categories = new Paragraph("Sensor settling time\nCrystal settling time\nIntegration time\nOversampling\nPot setting", HELVETICA_10_BOLD);
		Integer pot = bpr.get("pot").asInt(); 
		// Shows pot in hex padded to at least two digits, e.g. 5 becomes "5", then "05", then
		// "0x05", while 300 becomes "0x12C" with no padding.
		String hex = Integer.toHexString(pot).toUpperCase(Locale.ENGLISH);
		if(hex.length() < 2)
		{
			hex = "0" + hex;
		}
		hex = "0x" + hex;
		Paragraph values = new Paragraph(bpr.get("sensorsettling").asInt() + " ms" + "\n" + bpr.get("crystalsettling").asInt() + " ms" + "\n" + 
				bpr.get("integration").asInt()+ " ms" + "\n" + bpr.get("measurementaverage").asInt() + "\n" +
				pot.toString() + "(" + hex + ")", HELVETICA_10_NORMAL);
		Paragraph calibrationCoefficientLabels = new Paragraph("Date\nA0\nA1\nA2\nA3", HELVETICA_10_BOLD);
		JsonNode calibration = bpr.get("calibration");
		int a0 = calibration.get("a0").asInt();
		// Each coefficient is shown in decimal and as at least four uppercase hex digits, e.g. 26
		// gives " (0x001A)"; a negative value prints as eight hex digits of its two's complement.
		String a0Hex = " (0x" + String.format("%04x", a0).toUpperCase(Locale.ENGLISH) + ")";
		int a1 = calibration.get("a1").asInt();
		String a1Hex = " (0x" + String.format("%04x", a1).toUpperCase(Locale.ENGLISH) + ")";
		int a2 = calibration.get("a2").asInt();
		String a2Hex = " (0x" + String.format("%04x", a2).toUpperCase(Locale.ENGLISH) + ")";
		int a3 = calibration.get("a3").asInt();
		String a3Hex = " (0x" + String.format("%04x", a3).toUpperCase(Locale.ENGLISH) + ")";
		
		Paragraph calibrationCoeffs = new Paragraph(calibration.get("date").asText() + "\n"+ a0 + a0Hex + "\n" +  a1 + a1Hex + "\n" 
		+  a2 + a2Hex + "\n" + a3 + a3Hex, HELVETICA_10_NORMAL);

		// Adds exactly four cells, which with the four-column table makes one complete second row
		// in the order labels, values, calibration labels, coefficients.
		for(int i = 0; i < 4; i++)
		{
			switch(i)
			{
				case 0: 
					tableCell = new PdfPCell(categories);
					break;
				case 1:
					tableCell = new PdfPCell(values);
					break;
				case 2:
					tableCell = new PdfPCell(calibrationCoefficientLabels);
					break;
				case 3:
					tableCell = new PdfPCell(calibrationCoeffs);
					break;			
				default:
					tableCell = new PdfPCell(calibrationCoeffs);
					break;			
					
			}

			tableCell.setBorderWidth(0);
			tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			tableCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			tableCell.setPaddingBottom(0);
			tableCell.setPaddingTop(0);
			table.addCell(tableCell);
		}
		return table;
	}

	/**
	 * Builds the "BPR tables" section: one bold label per group of neighbouring module addresses
	 * followed by that group's detail table, and returns null when no quartz period channel is
	 * found so the caller can leave the section out.
	 */
	private static PdfPTable createBPRTable(JsonNode configuration)
	{
		JsonNode channels = configuration.get("channel");

		float[] colsWidth = { 1f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		table.getDefaultCell().setBorderWidth(0f);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);

		PdfPCell category = new PdfPCell(new Paragraph("BPR tables", HELVETICA_14_BOLD));
		category.setBorderWidth(0);
		category.setHorizontalAlignment(Element.ALIGN_LEFT);
		category.setVerticalAlignment(Element.ALIGN_MIDDLE);
		category.setPaddingBottom(5);
		category.setColspan(colsWidth.length);
		table.addCell(category);

		// Group base addresses already printed, so several channels in the same group produce only
		// one entry.
		ArrayList<Integer> bprBaseAddressList = new ArrayList<Integer>();

		// Single-column inner table that collects the groups; it is wrapped in the outer table
		// only if it gets rows.
		PdfPTable bprTable = new PdfPTable(colsWidth);
		bprTable.setWidthPercentage(MAX_PAGE_WIDTH);
		bprTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		bprTable.getDefaultCell().setBorderWidth(0f);
		bprTable.setHorizontalAlignment(Element.ALIGN_LEFT);

		for(JsonNode channel: channels)
		{

			L2ChannelType type = new L2ChannelType(L2ChannelKeyEnum.get(channel.get("type").asText()));
			// Only quartz period channels belong to a BPR group; every other channel is skipped.
			if(!type.isQuartzPeriodChannel())
			{
				continue;
			}

			int moduleAddress = channel.get("module").asInt();
			// BPR channels are grouped four addresses at a time, other quartz period channels two
			// at a time.
			int modifier = type.isBPRChannel() ? 4 : 2;

			// Rounds the address down to the start of its group counted from the FE_BPR base
			// address; with that base written B, address B+5 and group size 4 give (5 % 4) = 1, so
			// the group starts at B+4.
			int base = moduleAddress - (moduleAddress - ModuleType.FE_BPR.getBaseAddress()) % modifier;
			if(!bprBaseAddressList.contains(base))
			{
				bprBaseAddressList.add(base);

				StringBuilder addressString = new StringBuilder();
				// Lists every address of the group comma separated, e.g. base B+4 with size 4
				// prints B+4 to B+7, the comma left off after the last.
				for(int z = 0; z < modifier; z++)
				{
					addressString
					.append(base + z)
					.append(z + 1  == modifier ? "" : ",");
				}

				String bprModuleString = String.format("BPR (%s)", addressString);

				bprTable.addCell(new Phrase(bprModuleString, HELVETICA_10_BOLD));

				// The label row is added even when the channel has no "bpr" object, in which case
				// no detail cell follows it in the one-column table.
				if(channel.has("bpr"))
				{
					PdfPCell cell = new PdfPCell();
					cell.addElement(createBPRDetailsTable(channel.get("bpr")));
					bprTable.addCell(cell);
				}
			}
		}

		// No rows means no group was found, so null tells populateDocument to skip this section
		// and its page break.
		if(bprTable.getRows().isEmpty())
		{
			return null;
		}

		table.addCell(bprTable);

		return table;
	}


	/**
	 * Appends a "Capabilities" heading and label/value rows to the given two-column table and
	 * returns that same table; rows go in pairs, so each label must be followed by exactly one
	 * value to keep the columns aligned.
	 */
	private static PdfPTable createCapabilitesTable(PdfPTable table, JsonNode configuration)
	{
		PdfPCell title = new PdfPCell(new Paragraph("Capabilities", HELVETICA_12_BOLD));
		title.setBorderWidth(0);
		title.setHorizontalAlignment(Element.ALIGN_LEFT);
		title.setVerticalAlignment(Element.ALIGN_MIDDLE);
		title.setPaddingBottom(2);
		// getAbsoluteWidths has one entry per column, so the heading spans the full row of
		// whatever table is passed in.
		title.setColspan(table.getAbsoluteWidths().length);

		table.addCell(title);

		// Optional capabilities get a row only when their key exists; the permission value is
		// compared case-insensitively and anything other than "allowed" is shown as Denied.
		if (configuration.has("thresholding"))
		{
			table.addCell(new Phrase("Thresholding", HELVETICA_10_NORMAL));

			String permission = configuration.get("thresholding").get("permission").asText();
			if(permission.toLowerCase(Locale.ROOT)
					.equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
			{
				table.addCell(new Phrase(FACTORY_ALLOW, HELVETICA_10_NORMAL));
			}
			else
			{
				table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
			}
		}

		if (configuration.has("twistactivation"))
		{
			table.addCell(new Phrase("Twist activation", HELVETICA_10_NORMAL));

			String permission = configuration.get("twistactivation").get("permission").asText();
			if(permission.toLowerCase(Locale.ROOT)
					.equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
			{
				table.addCell(new Phrase(FACTORY_ALLOW, HELVETICA_10_NORMAL));
			}
			else
			{
				table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
			}
		}

		if (configuration.has("pauseresume"))
		{
			table.addCell(new Phrase("Pause/Resume", HELVETICA_10_NORMAL));

			String permission = configuration.get("pauseresume").get("permission").asText();
			if(permission.toLowerCase(Locale.ROOT)
					.equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
			{
				table.addCell(new Phrase(FACTORY_ALLOW, HELVETICA_10_NORMAL));
			}
			else
			{
				table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
			}
		}

		if (configuration.has("wifi"))
		{
			table.addCell(new Phrase("WiFi", HELVETICA_10_NORMAL));

			String permission = configuration.get("wifi").get("permission").asText();
			table.addCell(new Phrase(permission.equalsIgnoreCase(FACTORY_ALLOW) ? FACTORY_ALLOW : FACTORY_DENY, HELVETICA_10_NORMAL));
		}

		// USB streaming, serial streaming and memory rows are always written, so their keys must
		// be present in the configuration.
		table.addCell(new Phrase("USB streaming", HELVETICA_10_NORMAL));

		String permission = configuration.get("streamusb").get("permission").asText();
		if(permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
		{
			table.addCell(new Phrase(FACTORY_ALLOW, HELVETICA_10_NORMAL));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
		}

		table.addCell(new Phrase("Serial streaming", HELVETICA_10_NORMAL));

		permission = configuration.get("streamserial").get("permission").asText();
		if(permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
		{
			table.addCell(new Phrase(FACTORY_ALLOW, HELVETICA_10_NORMAL));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
		}	

		table.addCell(new Phrase("User memory", HELVETICA_10_NORMAL));

		int sizeInGigaBits = configuration.get("meminfo").get("memoryusersize").asInt();
		// Converts the stored size to megabytes as size × 1024 / 8, e.g. 8 gives 1024 MB, shown as
		// "1024 MB (8x)"; integer division drops any remainder.
		int memorySizeInMB = (sizeInGigaBits * 1024 / 8);
		table.addCell(new Phrase(Integer.toString(memorySizeInMB) + " MB" + " (" + sizeInGigaBits + "x)", HELVETICA_10_NORMAL));

		// Power details are each optional at every level; only the fields that exist produce rows.
		if(configuration.has("power"))
		{
			JsonNode power = configuration.get("power");
			if(power.has("internal"))
			{
				JsonNode internal = power.get("internal");
				if(internal.has("batteryformfactor"))
				{
					table.addCell(new Phrase("internal batteryformfactor", HELVETICA_10_NORMAL));
					table.addCell(new Phrase(internal.get("batteryformfactor").asText(), HELVETICA_10_NORMAL));	
				}
				if(internal.has("batterytype"))
				{
					table.addCell(new Phrase("internal batterytype", HELVETICA_10_NORMAL));
					table.addCell(new Phrase(internal.get("batterytype").asText(), HELVETICA_10_NORMAL));	
				}
				if(internal.has("cellcount"))
				{
					table.addCell(new Phrase("internal cellcount", HELVETICA_10_NORMAL));
					table.addCell(new Phrase(internal.get("cellcount").asText(), HELVETICA_10_NORMAL));	
				}
			}
			if(power.has("external"))
			{
				JsonNode external = power.get("external");
				if(external.has("batterytype"))
				{
					table.addCell(new Phrase("external batterytype", HELVETICA_10_NORMAL));
					table.addCell(new Phrase(external.get("batterytype").asText(), HELVETICA_10_NORMAL));
				}
			}
		}
		return table;
	}

	/**
	 * Builds the "Channels" section with one row per configured channel, taking status from the
	 * matching deployment channel and the PCBA serial from the configuration channel.
	 */
	private static PdfPTable createChannelTable(JsonNode json)
	{
		JsonNode configuration = json.get("configuration");
		// Without a deployment object the configuration stands in, so status is then read from the
		// configuration channels.
		JsonNode deployment = json.has("deployment") ? json.get("deployment") : configuration;

		JsonNode configChannels  = configuration.get("channel");
		JsonNode deploymentChannels = deployment.get("channel");

		// Nine relative widths match the nine headings and the nine cells written per channel; the
		// name column is the widest.
		float[] colsWidth = { 0.5f, 0.6f, 1.0f, 3.0f,  1.0f, 0.6f, 1.0f, 1.0f, 1.0f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		table.getDefaultCell().setBorderWidth(0f);

		PdfPCell category = new PdfPCell(new Paragraph("Channels", HELVETICA_14_BOLD));
		category.setBorderWidth(0);
		category.setHorizontalAlignment(Element.ALIGN_LEFT);
		category.setVerticalAlignment(Element.ALIGN_MIDDLE);
		category.setPaddingBottom(5);
		category.setColspan(colsWidth.length);
		table.addCell(category);

		for(Paragraph heading: new Paragraph[]{new Paragraph(INDEX_TITLE, HELVETICA_10_BOLD), new Paragraph(ADDRESS_TITLE, HELVETICA_10_BOLD), new Paragraph(TYPE_TITLE, HELVETICA_10_BOLD), new Paragraph(NAME_TITLE, HELVETICA_10_BOLD), new Paragraph(LATENCY_TITLE, HELVETICA_10_BOLD), new Paragraph(CONVERSION_TITLE, HELVETICA_10_BOLD), new Paragraph(VISIBILITY_TITLE, HELVETICA_10_BOLD), new Paragraph(STATUS_TITLE, HELVETICA_10_BOLD), new Paragraph(PCBA_TITLE, HELVETICA_10_BOLD)})
		{
			PdfPCell title = new PdfPCell(heading);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_LEFT);
			title.setVerticalAlignment(Element.ALIGN_MIDDLE);
			title.setPaddingBottom(2);
			table.addCell(title);
		}

		// Configuration and deployment channels are paired by position, so the deployment list
		// must hold at least as many channels as the configuration list, in the same order.
		Iterator<JsonNode> configChannelIterator = configChannels.iterator();
		Iterator<JsonNode> deployChannelIterator = deploymentChannels.iterator();

		// Row numbers start at 1 and count only the channels shown.
		int index = 1;
		while(configChannelIterator.hasNext())
		{
			JsonNode configChannel = configChannelIterator.next();
			JsonNode deployChannel = deployChannelIterator.next();
			JsonNode pcba = configChannel.has("pcba") ? configChannel.get("pcba") : null;

			table.addCell(new Phrase(Integer.toString(index), HELVETICA_10_NORMAL));
			table.addCell(new Phrase(Integer.toString(configChannel.get("module").asInt()), HELVETICA_10_NORMAL));
			table.addCell(new Phrase(configChannel.get("type").asText(), HELVETICA_10_NORMAL));

			L2ChannelKeyEnum channel = L2ChannelKeyEnum.get(configChannel.get("type").asText());
			L2ChannelType type = new L2ChannelType(channel);
			// The name column comes from the channel key looked up by its type string rather than
			// from a JSON field.
			table.addCell(new Phrase(channel.getFactoryChannelOptionName(), HELVETICA_10_NORMAL));
			// Settle and read times are optional; a missing value leaves the cell empty so the row
			// keeps its nine cells.
			table.addCell(new Phrase(configChannel.has("latency") ? Integer.toString(configChannel.get("latency").asInt()) : "", HELVETICA_10_NORMAL));
			table.addCell(new Phrase(configChannel.has("readtime") ? Integer.toString(configChannel.get("readtime").asInt()) : "", HELVETICA_10_NORMAL));
			table.addCell(new Phrase(configChannel.get("visibility").asText().toLowerCase(Locale.ROOT), HELVETICA_10_NORMAL));
			table.addCell(new Phrase(deployChannel.get("status").asText().toLowerCase(Locale.ROOT), HELVETICA_10_NORMAL));
			
			// Derived channels never show a PCBA serial, and other channels show one only when
			// their pcba object has a serial; otherwise an empty cell keeps the row complete.
			if(!type.isDerived() && pcba != null && pcba.has("serial"))
			{
				table.addCell(new Phrase(pcba.get("serial").asText(), HELVETICA_10_NORMAL));	
			}
			else
			{
				table.addCell(new Phrase("", HELVETICA_10_NORMAL));	
			}

			index++;
		}

		return table;
	}

	/**
	 * Builds the "Configuration" section as one two-column table: the sampling mode rows first,
	 * then the capabilities rows appended below them in the same table.
	 */
	private static PdfPTable createConfigurationTable(JsonNode configuration)
	{
		float[] colsWidth = { 2f , 1f};

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		PdfPCell category = new PdfPCell(new Paragraph("Configuration", HELVETICA_14_BOLD));
		category.setBorderWidth(0);
		category.setHorizontalAlignment(Element.ALIGN_LEFT);
		category.setVerticalAlignment(Element.ALIGN_MIDDLE);
		category.setPaddingBottom(5);
		category.setColspan(colsWidth.length);
		table.addCell(category);

		// Both helpers add to the same table and their returned references are not needed;
		// swapping the calls would swap the order of the two blocks.
		createSamplingModePermissionsTable(table, configuration);
		createCapabilitesTable(table, configuration);

		return table;
	}

	/**
	 * Builds the "Factory default setup" section as two side-by-side cells: sampling and realtime
	 * defaults on the left, settings on the right.
	 */
	private static PdfPTable createDefaultsSection(JsonNode deployment)
	{
		float[] colsWidth = { 1f, 1f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorderWidth(0f);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		PdfPCell category = new PdfPCell(new Paragraph("Factory default setup", HELVETICA_14_BOLD));
		category.setBorderWidth(0);
		category.setHorizontalAlignment(Element.ALIGN_LEFT);
		category.setVerticalAlignment(Element.ALIGN_MIDDLE);
		category.setPaddingBottom(5);
		category.setColspan(colsWidth.length);

		table.addCell(category);

		PdfPCell cell = new PdfPCell();
		cell.addElement(createDefaultsTable(deployment));
		cell.setBorder(0);
		cell.setBorderWidth(0);
		table.addCell(cell);

		cell = new PdfPCell();
		cell.addElement(createSettingsTable(deployment));
		cell.setBorder(0);
		cell.setBorderWidth(0);
		table.addCell(cell);

		return table;
	}

	/**
	 * Stacks the sampling table, an empty spacer cell and the realtime table in a single column.
	 */
	private static PdfPTable createDefaultsTable(JsonNode deployment)
	{
		float[] colsWidth = { 1f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		PdfPCell cell = new PdfPCell();
		cell.addElement(createSamplingDefaultsTable(deployment));
		cell.setBorder(0);
		cell.setBorderWidth(0);
		table.addCell(cell);

		PdfPCell spacer = new PdfPCell();
		spacer.setBorder(0);
		table.addCell(spacer);

		cell = new PdfPCell();
		cell.addElement(createRealtimeTable(deployment));
		cell.setBorder(0);
		cell.setBorderWidth(0);
		table.addCell(cell);

		return table;
	}

	/**
	 * Builds the "PCBA" section listing serial, part with revision, and firmware for each distinct
	 * board in the configuration.
	 */
	private static PdfPTable createPCBATable(JsonNode json)
	{
		JsonNode configuration = json.get("configuration");
		JsonNode pcbas = configuration.get("pcba");

		float[] colsWidth = { 1f, 1.5f, 1f};

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		table.getDefaultCell().setBorderWidth(0f);

		PdfPCell category = new PdfPCell(new Paragraph("PCBA", HELVETICA_14_BOLD));
		category.setBorderWidth(0);
		category.setHorizontalAlignment(Element.ALIGN_LEFT);
		category.setVerticalAlignment(Element.ALIGN_MIDDLE);
		category.setPaddingBottom(5);
		category.setColspan(colsWidth.length);
		table.addCell(category);

		for(Paragraph heading: new Paragraph[] 
				{new Paragraph("Serial", HELVETICA_10_BOLD), new Paragraph("Part", HELVETICA_10_BOLD), new Paragraph("Firmware", HELVETICA_10_BOLD)})
		{
			PdfPCell title = new PdfPCell(heading);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_LEFT);
			title.setVerticalAlignment(Element.ALIGN_MIDDLE);
			title.setPaddingBottom(2);
			table.addCell(title);
		}

		// Serials already printed; a board appears once even if several entries share its serial,
		// and entries without a serial are skipped.
		ArrayList<String> list = new ArrayList<String>();
		for(JsonNode pcba: pcbas)
		{
			if((pcba.has("serial")) && (!list.contains(pcba.get("serial").asText())))
			{
				list.add(pcba.get("serial").asText());
				table.addCell(new Phrase(pcba.get("serial").asText(), HELVETICA_10_NORMAL));
				// Part and revision are joined with "rev" and no spaces, e.g. part "P" and
				// revision "C" print as "PrevC".
				table.addCell(new Phrase(pcba.get("part").asText() + "rev" + pcba.get("revision").asText(), HELVETICA_10_NORMAL));
				table.addCell(new Phrase(pcba.get("firmware").asText(), HELVETICA_10_NORMAL));
			}
		}
		return table;
	}

	/**
	 * Builds the gain table for one ranging channel: one row per gain step with range, control
	 * value and the two switching thresholds, plus delay and calibration columns that are filled
	 * only on the first rows.
	 */
	private static PdfPTable createRangingChannelTable(JsonNode rangingObject, JsonNode channelObject)
	{
		float[] colsWidth = { 0.7f, 1.1f, 0.4f, 1.7f, 1.7f, 0.7f, 1.1f, 1.1f};

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		table.getDefaultCell().setBorderWidth(0f);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);

		for(Paragraph heading: new Paragraph[]{new Paragraph(GAIN_TITLE, HELVETICA_10_BOLD), new Paragraph(RANGE_TITLE, HELVETICA_10_BOLD), new Paragraph(CONTROL_BIT_TITLE, HELVETICA_10_BOLD), new Paragraph(INCREASE_GAIN_THRESHOLD_TITLE, HELVETICA_10_BOLD),  new Paragraph(DECREASE_GAIN_THRESHOLD_TITLE, HELVETICA_10_BOLD), new Paragraph(DELAY_TITLE, HELVETICA_10_BOLD), new Paragraph(ZERO_OFFSET_TITLE, HELVETICA_10_BOLD), new Paragraph(FULL_SCALE_TITLE, HELVETICA_10_BOLD)})
		{
			PdfPCell title = new PdfPCell(heading);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_MIDDLE);
			title.setPaddingBottom(2);
			table.addCell(title);
		}

		// The unity-gain maximum is cast to int, so any fraction is dropped before ranges are
		// divided out.
		int unityGainRange = (int) L2ChannelKeyEnum.get(channelObject.get("type").asText()).getMaximumUnityGainValue();
		String units = L2ChannelKeyEnum.get(channelObject.get("type").asText()).getUnitPlainText();

		Paragraph[] cellParagraphs = new Paragraph[colsWidth.length];

		JsonNode gains = rangingObject.get("gain");
		int minA2DValue = rangingObject.get("minA2D").asInt();
		int maxA2DValue = rangingObject.get("maxA2D").asInt();
		// Holds min minus max, which is negative when max is larger; the percent formulas below
		// negate the numerator to match, giving positive results.
		int A2DRange = (minA2DValue - maxA2DValue);

		// Row flags: the first row shows the delay and raw A2D limits, the second row shows the
		// physical min and max, and later rows leave those three columns blank.
		boolean firstRow = true;
		boolean secondRow = true;

		for(JsonNode gain: gains)
		{
			// Range shrinks with gain, e.g. unity maximum 100 and gain 2 give 50.0.
			float range = (float)(unityGainRange / gain.get("value").asDouble());

			// Works out the threshold's position between minA2D and maxA2D as a percent rounded to
			// two decimals, e.g. min 0, max 1000 and threshold 250 give -(250)/(-1000) = 0.25,
			// then 2500 after both ×100, rounded and divided by 100 to 25.0.
			float lowerGainPercent = (float)(Math.round(100.0 * -(gain.get("lowergainthreshold").asInt() - minA2DValue) / A2DRange * 100.0) / 100.0);
			float upperGainPercent = (float)(Math.round(100.0 * -(gain.get("uppergainthreshold").asInt() - minA2DValue) / A2DRange * 100.0) / 100.0);

			// The same array is reused for every row, but all eight slots are set again before any
			// cell is built, so no value carries over from an earlier gain.
			cellParagraphs[0] = new Paragraph(Double.toString(gain.get("value").asDouble()), HELVETICA_10_NORMAL); 
			cellParagraphs[1] = new Paragraph(Float.toString(range) + " " + units, HELVETICA_10_NORMAL); 
			cellParagraphs[2] = new Paragraph(gain.get("control").asText(), HELVETICA_10_NORMAL);
			cellParagraphs[3] = new Paragraph(Integer.toString(gain.get("lowergainthreshold").asInt()) + "(" + lowerGainPercent + "%)" , HELVETICA_10_NORMAL); 
			cellParagraphs[4] = new Paragraph(Integer.toString(gain.get("uppergainthreshold").asInt()) + "(" + upperGainPercent + "%)" , HELVETICA_10_NORMAL); 				                        	   
			cellParagraphs[5] = new Paragraph(firstRow ? Integer.toString(rangingObject.get("delay").asInt()) : "", HELVETICA_10_NORMAL);
			cellParagraphs[6] = new Paragraph(firstRow ? Integer.toString(minA2DValue) : (secondRow ? Float.toString((float)rangingObject.get("min").asDouble()) : ""), HELVETICA_10_NORMAL); 
			cellParagraphs[7] = new Paragraph(firstRow ? Integer.toString(maxA2DValue) : (secondRow ? Float.toString((float)rangingObject.get("max").asDouble()) : ""), HELVETICA_10_NORMAL);

			// On the first pass firstRow is still true, so secondRow stays true for the next row;
			// on the second pass it is cleared, leaving later rows blank in those columns.
			if(!firstRow)
			{
				secondRow = false;
			}
			firstRow = false;
			// Eight cells per gain matches the eight columns, so each gain fills exactly one row.
			for(Paragraph cellParagraph: cellParagraphs)
			{
				PdfPCell tableCell = new PdfPCell(cellParagraph);
				tableCell.setBorderWidth(0);
				tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				tableCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				tableCell.setPaddingBottom(0);
				tableCell.setPaddingTop(0);
				table.addCell(tableCell);
			}
		}  
		return table;
	}

	/**
	 * Builds the "Ranging tables" section with a label and gain table for every manual or
	 * automatic ranging channel, and returns null when none qualify so the caller can skip it.
	 */
	private static PdfPTable createRangingTable(JsonNode configuration)
	{
		JsonNode channels = configuration.get("channel");

		float[] colsWidth = { 1f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		table.getDefaultCell().setBorderWidth(0f);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);

		PdfPCell category = new PdfPCell(new Paragraph("Ranging tables", HELVETICA_14_BOLD));
		category.setBorderWidth(0);
		category.setHorizontalAlignment(Element.ALIGN_LEFT);
		category.setVerticalAlignment(Element.ALIGN_MIDDLE);
		category.setPaddingBottom(5);
		category.setColspan(colsWidth.length);
		table.addCell(category);

		PdfPTable channelRangingTable = new PdfPTable(colsWidth);
		channelRangingTable.setWidthPercentage(MAX_PAGE_WIDTH);
		channelRangingTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		channelRangingTable.getDefaultCell().setBorderWidth(0f);
		channelRangingTable.setHorizontalAlignment(Element.ALIGN_LEFT);

		for(JsonNode channel: channels)
		{
			// Every channel must carry a "ranging" object with a mode, since the mode is read
			// without a has() check.
			JsonNode ranging = channel.get("ranging");
			L2RangingInformation.RangingMode mode = L2RangingInformation.RangingMode.getModeFromString(ranging.get("mode").asText());

			switch(mode)
			{
				case MANUAL:
				case AUTOMATIC:
					// Label is the type followed by the module address in brackets, e.g. type T at
					// module 3 gives "T (3)".
					String channelString = channel.get("type").asText() + " (" + Integer.toString(channel.get("module").asInt()) + ")";
					channelRangingTable.addCell(new Phrase(channelString, HELVETICA_10_BOLD));
					PdfPCell cell = new PdfPCell();
					cell.addElement(createRangingChannelTable(ranging, channel));
					channelRangingTable.addCell(cell);
					break;

				case NON_SWITCHING: //we don't print anything since ranging is not enabled on this channel
				default: //ranging is not supported on this channel
					break;
			}
		}

		// An empty inner table means no channel had ranging enabled; null keeps the section and
		// its page break out of the report.
		if(channelRangingTable.getRows().isEmpty())
		{
			return null;
		}

		table.addCell(channelRangingTable);

		return table;
	}

	/**
	 * Builds the "Realtime" sub-table of streaming, output format and serial port settings as
	 * label/value rows.
	 */
	private static PdfPTable createRealtimeTable(JsonNode deployment)
	{
		float[] colsWidth = { 1f , 1f};

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		PdfPCell title = new PdfPCell(new Paragraph("Realtime", HELVETICA_12_BOLD));
		title.setBorderWidth(0);
		title.setHorizontalAlignment(Element.ALIGN_LEFT);
		title.setVerticalAlignment(Element.ALIGN_MIDDLE);
		title.setPaddingBottom(2);
		title.setColspan(colsWidth.length);

		table.addCell(title);

		table.addCell(new Phrase("streamserial", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("streamserial").get("state").asText(), HELVETICA_10_NORMAL));

		table.addCell(new Phrase("streamusb", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("streamusb").get("state").asText(), HELVETICA_10_NORMAL));

		table.addCell(new Phrase("outputformat", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("outputformat").get("type").asText(), HELVETICA_10_NORMAL));

		table.addCell(new Phrase("serial baudrate", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(Integer.toString(deployment.get("serial").get("baudrate").asInt()), HELVETICA_10_NORMAL));
		
		table.addCell(new Phrase("serial mode", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("serial").get("mode").asText(), HELVETICA_10_NORMAL));				

		// The Aux1 row appears only when the streamserial object carries aux1_state; the same
		// check gates the Aux1 rows in the settings table.
		if(deployment.get("streamserial").has("aux1_state"))
		{
			table.addCell(new Phrase("Aux1 state", HELVETICA_10_NORMAL));
			table.addCell(new Phrase(deployment.get("streamserial").get("aux1_state").asText(), HELVETICA_10_NORMAL));
		}

		return table;
	}

	/**
	 * Builds the "Sampling" sub-table: common fields first, then rows that depend on the sampling
	 * mode.
	 */
	private static PdfPTable createSamplingDefaultsTable(JsonNode deployment)
	{
		float[] colsWidth = { 1f , 1f};

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		PdfPCell title = new PdfPCell(new Paragraph("Sampling", HELVETICA_12_BOLD));
		title.setBorderWidth(0);
		title.setHorizontalAlignment(Element.ALIGN_LEFT);
		title.setVerticalAlignment(Element.ALIGN_MIDDLE);
		title.setPaddingBottom(2);
		title.setColspan(colsWidth.length);

		table.addCell(title);

		table.addCell(new Phrase("enable", HELVETICA_10_NORMAL));
		// The enable flag is read as a boolean and shown as "on" or "off".
		String enableString = deployment.get("sampling").get("enable").asBoolean() ? "on" : "off";
		table.addCell(new Phrase(enableString , HELVETICA_10_NORMAL));

		table.addCell(new Phrase("memformat", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("memformat").get("type").asText(), HELVETICA_10_NORMAL));

		table.addCell(new Phrase("starttime", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("starttime").asText(), HELVETICA_10_NORMAL));	

		table.addCell(new Phrase("endtime", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("endtime").asText(), HELVETICA_10_NORMAL));	

		if(deployment.has("thresholding"))
		{
			table.addCell(new Phrase("thresholding", HELVETICA_10_NORMAL));
			table.addCell(new Phrase(deployment.get("thresholding").get("state").asText(), HELVETICA_10_NORMAL));	
		}

		table.addCell(new Phrase("mode", HELVETICA_10_NORMAL));
		String modeString = deployment.get("sampling").get("mode").asText(); 
		table.addCell(new Phrase(modeString, HELVETICA_10_NORMAL));	

		table.addCell(new Phrase("period", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("sampling").get("period").asText(), HELVETICA_10_NORMAL));

		// The mode string decides the extra rows: none for continuous, fetching or unknown; regime
		// details for regimes; burst interval and length for every other mode.
		switch(L2SamplingMode.getSampleMode(modeString))
		{
			case CONTINUOUS:
			case FETCHING:
			case UNKNOWN:    
				break;

			case REGIMES: //we have to print the regimes.
				JsonNode regimes = deployment.get("regimes"); 

				table.addCell(new Phrase("direction", HELVETICA_10_NORMAL));
				table.addCell(new Phrase(regimes.get("direction").asText(), HELVETICA_10_NORMAL));

				table.addCell(new Phrase("reference", HELVETICA_10_NORMAL));
				table.addCell(new Phrase(regimes.get("reference").asText(), HELVETICA_10_NORMAL));


				// The regime array is taken from the deployment object when it has one, otherwise
				// from inside the regimes object.
				JsonNode regimeArray =  deployment.has("regime") ? deployment.get("regime") : regimes.get("regime");
				int index = 1;

				// Each regime gets three rows labelled with its 1-based position, e.g. "regime 2
				// boundary".
				for(JsonNode regime: regimeArray)
				{
					table.addCell(new Phrase("regime " + index + " " + "binsize", HELVETICA_10_NORMAL));
					table.addCell(new Phrase(Double.toString(regime.get("binsize").asDouble()), HELVETICA_10_NORMAL));

					table.addCell(new Phrase("regime " + index + " " + "period", HELVETICA_10_NORMAL));
					table.addCell(new Phrase(Integer.toString(regime.get("samplingperiod").asInt()), HELVETICA_10_NORMAL));

					table.addCell(new Phrase("regime " + index + " " + "boundary", HELVETICA_10_NORMAL));
					table.addCell(new Phrase(Integer.toString(regime.get("boundary").asInt()), HELVETICA_10_NORMAL));

					index++;
				}
				break;

			default:
				table.addCell(new Phrase("burstinterval", HELVETICA_10_NORMAL));
				table.addCell(new Phrase(Integer.toString(deployment.get("sampling").get("burstinterval").asInt()), HELVETICA_10_NORMAL));	

				table.addCell(new Phrase("burstlength", HELVETICA_10_NORMAL));
				table.addCell(new Phrase(Integer.toString(deployment.get("sampling").get("burstlength").asInt()), HELVETICA_10_NORMAL));
				break;
		}	

		return table;
	}

	/**
	 * Appends a "Sampling modes" heading and one row per mode to the given two-column table,
	 * showing the fastest allowed rate, 1 Hz, or Denied, and returns the same table.
	 */
	private static PdfPTable createSamplingModePermissionsTable(PdfPTable table, JsonNode configuration)
	{
		PdfPCell title = new PdfPCell(new Paragraph("Sampling modes", HELVETICA_12_BOLD));
		title.setBorderWidth(0);
		title.setHorizontalAlignment(Element.ALIGN_LEFT);
		title.setVerticalAlignment(Element.ALIGN_MIDDLE);
		title.setPaddingBottom(2);
		title.setColspan(table.getAbsoluteWidths().length);

		table.addCell(title);

		int userPeriodLimit = configuration.get("sampling").get("userperiodlimit").asInt();
		// The rate name derived from the user period limit is the value shown for every mode whose
		// fast variant is allowed.
		String speed = SubSecondPeriod.getRate(userPeriodLimit).getName();

		table.addCell(new Phrase("Continuous sampling", HELVETICA_10_NORMAL));

		String speedPermission = configuration.get("fastcontinuous").get("permission").asText();

		// Continuous sampling is never shown as Denied: it shows the fast rate when fast
		// continuous is allowed and the 1 Hz name otherwise.
		if(speedPermission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
		{
			table.addCell(new Phrase(speed, HELVETICA_10_NORMAL));
		}
		else
		{
			table.addCell(new Phrase(SubSecondPeriod.ONE_HZ.getName(), HELVETICA_10_NORMAL));
		}

		String permission = configuration.get("average").get("permission").asText();
		speedPermission = configuration.get("fastaverage").get("permission").asText();

		table.addCell(new Phrase("Averaging", HELVETICA_10_NORMAL));

		// Averaging, bursting, tides and waves use two checks: the base permission decides Denied,
		// and only when it is allowed does the fast permission choose between the fast rate and 1
		// Hz.
		if(permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
		{
			if(speedPermission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
			{
				table.addCell(new Phrase(speed, HELVETICA_10_NORMAL));	
			}
			else
			{
				table.addCell(new Phrase(SubSecondPeriod.ONE_HZ.getName(), HELVETICA_10_NORMAL));	
			}
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
		}

		permission = configuration.get("burst").get("permission").asText();
		speedPermission = configuration.get("fastburst").get("permission").asText();
		table.addCell(new Phrase("Bursting", HELVETICA_10_NORMAL));

		if(permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
		{
			if(speedPermission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
			{
				table.addCell(new Phrase(speed, HELVETICA_10_NORMAL));	
			}
			else
			{
				table.addCell(new Phrase(SubSecondPeriod.ONE_HZ.getName(), HELVETICA_10_NORMAL));	
			}
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
		}

		permission = configuration.get("tide").get("permission").asText();
		speedPermission = configuration.get("fasttide").get("permission").asText();
		table.addCell(new Phrase("Tides", HELVETICA_10_NORMAL));

		if(permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
		{
			if(speedPermission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
			{
				table.addCell(new Phrase(speed, HELVETICA_10_NORMAL));	
			}
			else
			{
				table.addCell(new Phrase(SubSecondPeriod.ONE_HZ.getName(), HELVETICA_10_NORMAL));	
			}
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
		}

		permission = configuration.get("wave").get("permission").asText();
		speedPermission = configuration.get("fastwave").get("permission").asText();
		table.addCell(new Phrase("Waves", HELVETICA_10_NORMAL));

		if(permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
		{
			if(speedPermission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
			{
				table.addCell(new Phrase(speed, HELVETICA_10_NORMAL));	
			}
			else
			{
				table.addCell(new Phrase(SubSecondPeriod.ONE_HZ.getName(), HELVETICA_10_NORMAL));	
			}
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
		}

		permission = configuration.get("regimes").get("permission").asText();
		table.addCell(new Phrase("Regimes", HELVETICA_10_NORMAL));

		// Regimes and DD sampling have no fast permission, so when allowed they show the fast rate
		// directly.
		if(permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
		{
			table.addCell(new Phrase(speed, HELVETICA_10_NORMAL));		
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
		}

		permission = configuration.get("ddsampling").get("permission").asText();
		table.addCell(new Phrase("DDsampling", HELVETICA_10_NORMAL));

		if(permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT)))
		{
			table.addCell(new Phrase(speed, HELVETICA_10_NORMAL));	
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY, HELVETICA_10_NORMAL));
		}

		return table;
	}

	/**
	 * Builds the "Settings" sub-table: confirmation and prompt states, every field of the settings
	 * object, and Aux1 timing when present.
	 */
	private static PdfPTable createSettingsTable(JsonNode deployment)
	{
		float[] colsWidth = { 1f , 1f};

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		PdfPCell title = new PdfPCell(new Paragraph("Settings", HELVETICA_12_BOLD));
		title.setBorderWidth(0);
		title.setHorizontalAlignment(Element.ALIGN_LEFT);
		title.setVerticalAlignment(Element.ALIGN_MIDDLE);
		title.setPaddingBottom(2);
		title.setColspan(colsWidth.length);

		table.addCell(title);

		table.addCell(new Phrase("confirmation", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("confirmation").get("state").asText(), HELVETICA_10_NORMAL));

		table.addCell(new Phrase("prompt", HELVETICA_10_NORMAL));
		table.addCell(new Phrase(deployment.get("prompt").get("state").asText(), HELVETICA_10_NORMAL));

		JsonNode settings = deployment.get("settings");

		// Writes one row per field of the settings object in the order the JSON node yields them,
		// so new settings show up without code changes.
		Iterator<Map.Entry<String,JsonNode>> it = settings.fields();
		while(it.hasNext())
		{
			Map.Entry<String, JsonNode> entry = it.next();
			table.addCell(new Phrase(entry.getKey(), HELVETICA_10_NORMAL));
			table.addCell(new Phrase(entry.getValue().asText(), HELVETICA_10_NORMAL));
		}

		JsonNode auxSettings = deployment.get("streamserial");

		// Presence of aux1_state gates the four Aux1 rows, and each of setup, hold, active and
		// sleep is then read without its own check.
		if(auxSettings.has("aux1_state"))
		{
			table.addCell(new Phrase("Aux1 setup", HELVETICA_10_NORMAL));
			table.addCell(new Phrase(Integer.toString(auxSettings.get("aux1_setup").asInt()), HELVETICA_10_NORMAL));

			table.addCell(new Phrase("Aux1 hold", HELVETICA_10_NORMAL));
			table.addCell(new Phrase(Integer.toString(auxSettings.get("aux1_hold").asInt()), HELVETICA_10_NORMAL));	

			table.addCell(new Phrase("Aux1 active", HELVETICA_10_NORMAL));
			table.addCell(new Phrase(auxSettings.get("aux1_active").asText(), HELVETICA_10_NORMAL));

			table.addCell(new Phrase("Aux1 sleep", HELVETICA_10_NORMAL));
			table.addCell(new Phrase(auxSettings.get("aux1_sleep").asText(), HELVETICA_10_NORMAL));
		}

		return table;
	}

	/**
	 * Renders the whole report into memory and returns the PDF bytes; errors are logged with their
	 * message only, and whatever was written to the stream by then is still returned.
	 */
	public static byte[] getBytes(JsonNode json)
	{
		// Page size comes from the runtime options; the margins are 30 left and right and 20 top
		// and bottom.
		Document document = new Document(PageSize.getRectangle(RuntimeOptions.getFacilityDocumentSize()), 30, 30, 20, 20);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// Binds a writer to the document so content added later goes into the byte stream; it
			// must happen before populateDocument opens the document.
			PdfWriter.getInstance(document, baos);
			populateDocument(document, json);
		}
		catch(DocumentException | IOException e)
		{
			LOG.error(e.getMessage());
		}
		// Closing sits outside the try so it also runs after a caught error, and it must come
		// before toByteArray because the writer finishes the PDF on close.
		document.close();

		return baos.toByteArray();
	}

  /**
   * Builds the three-line identity block: product name, product, then serial with firmware and
   * firmware type, e.g. firmware 1.5 and type 2 give "fw: 1.500(2)".
   */
  private static String getLoggerID(JsonNode configuration)
  {
    JsonNode id = configuration.get("id");
    StringBuilder sb = new StringBuilder();
    sb.append(id.get("productname").asText()).append("\n");
    sb.append(id.get("product").asText()).append("\n");    
    sb.append("s/n: ").append(id.get("serial").asText());
    sb.append(" ");
    // Firmware is shown with three decimals and English grouping, so 1234.5 prints as "1,234.500".
    sb.append("fw: ").append(String.format(Locale.ENGLISH, "%,.3f" ,id.get("firmware").asDouble()));
    sb.append("(").append(id.get("fwtype").asInt()).append(")");
    
    return sb.toString();
  }
	/**
	 * Lays out the report in a fixed order: logo, title, identity, channels, configuration beside
	 * PCBA, factory defaults, then ranging and BPR tables on a later page, and last the operator
	 * signature line.
	 */
	private static void populateDocument(Document document, JsonNode json) throws DocumentException, IOException
	{
		JsonNode configuration = json.get("configuration");
		// Same fallback as createChannelTable: without a deployment object the defaults section
		// reads from the configuration.
		JsonNode deployment = json.has("deployment") ? json.get("deployment") : configuration;

		HeaderFooter footer = new HeaderFooter(new Phrase(RuntimeOptions.getFacilityFooterText(), HELVETICA_10_NORMAL), false);
		footer.setAlignment(Element.ALIGN_CENTER);
		footer.setBorder(Rectangle.NO_BORDER);
		
		// The footer is set before open so it appears from the first page onward.
		document.setFooter(footer);
		document.open();

		//rbr logo
		Bundle bundle = Activator.getDefault().getBundle();
		Path path = new Path("icons/factory/certificate/RBR_logo.png");
		// Resolves the logo image inside the plug-in bundle; the empty map means no path
		// substitutions.
		URL url = FileLocator.find(bundle, path, Collections.emptyMap());
		Image rbrLogo = null;
		// Any failure loading or adding the logo is logged and the report goes on without it.
		try
		{
			rbrLogo = Image.getInstance(url);
			rbrLogo.scalePercent(15f);
			// UNDERLYING lets the following title and text draw over the logo instead of being
			// pushed below it.
			rbrLogo.setAlignment(Image.UNDERLYING);
			rbrLogo.setIndentationLeft(10f);
			document.add(rbrLogo);
		}
		catch(Exception e)
		{
			LOG.error(e.getMessage());
		}

		Paragraph title = new Paragraph(TITLE, HELVETICA_20_BOLD);
		title.setAlignment(Element.ALIGN_CENTER);
		title.setSpacingAfter(5);
		document.add(title);

		Paragraph loggerInfoParagraph = new Paragraph(getLoggerID(configuration), HELVETICA_10_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(10);
		document.add(loggerInfoParagraph);

		//channel table
		PdfPTable table = new PdfPTable(new float[] { 1f });
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.setSpacingAfter(10);

		PdfPCell channelCell = new PdfPCell();
		channelCell.addElement(createChannelTable(json));
		channelCell.setBorder(0);
		table.addCell(channelCell);
		document.add(table);

		//Configuration + PCBA table
		float[] colsWidth = { 1f, 1f};
		// Two equal columns place the configuration table on the left and the PCBA table on the
		// right.
		table = new PdfPTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.setSpacingAfter(10);

		PdfPCell leftColumn = new PdfPCell();
		leftColumn.addElement(createConfigurationTable(configuration));
		leftColumn.setBorder(0);
		table.addCell(leftColumn);

		PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createPCBATable(json));
		rightColumn.setBorder(0);
		table.addCell(rightColumn);

		document.add(table);

		//defaults section
		table = createDefaultsSection(deployment);
		table.setSpacingAfter(10);
		document.add(table);

		// Tracks whether the ranging section already began a new page, so the BPR section does not
		// add a second page break.
		boolean newPage = false;

		//ranging tables
		table = createRangingTable(configuration);
		if(table != null)
		{
			// Ranging tables start on a fresh page only when they exist.
			document.newPage();
			newPage = true;
			table.setSpacingAfter(10);
			document.add(table);
		}

		//BPR Config
		table = createBPRTable(configuration);
		if(table != null)
		{
			// BPR tables start a new page only if ranging did not; when both exist they share one
			// page break.
			if(!newPage)
			{
				document.newPage();
			}

			table.setSpacingAfter(10);
			document.add(table);
		}

		//operator signature line
		final String operator = "Operator: _________________________________________" + TimeUtils.formatInstantForSignature(System.currentTimeMillis()) 
		+ new StringBuilder()
				.append("\r\n")
				.append(RuntimeOptions.getOperator())
				.toString();

		Paragraph operatorParagraph = new Paragraph(operator, HELVETICA_12_BOLD);
		operatorParagraph.setAlignment(Element.ALIGN_CENTER);
		// Keeping the paragraph together stops the signature line and operator name from splitting
		// across pages.
		operatorParagraph.setKeepTogether(true);
		operatorParagraph.setSpacingBefore(10f);
		document.add(operatorParagraph);
	}
}
