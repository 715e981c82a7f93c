package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ExcelFileDataWriter extends AbstractRBRFileDataWriter {
	private static final Logger LOG = Logger.getLogger(ExcelFileDataWriter.class);
	private static final int XLS_LIMIT = 65500; // Max samples written to one sheet
	
	public ExcelFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
	}
	@Override
	public void writeData() {
		LOG.info("Creating Excel file");
		LOG.error("DATASET: " + dataset.getNSamples());
		
		/* Build the header information and format */

		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			HSSFSheet sheet = wb.createSheet("Sheet 1");
			HSSFDataFormat format = wb.createDataFormat();
			HSSFCellStyle dateStyle = wb.createCellStyle();
			dateStyle.setDataFormat(format.getFormat(TimeUtils.getExcelTimestampFormat()));
			HSSFRow row = sheet.createRow(0);
			HSSFCellStyle style = wb.createCellStyle();
			HSSFFont font = wb.createFont();
			font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
			style.setFont(font);
			HSSFCell cell = row.createCell(0);
			cell.setCellValue("RBR data file");
			cell.setCellStyle(style);
			row.createCell(1).setCellValue("Version 0.1");

			row = sheet.createRow(1);
			row.createCell(0).setCellValue("Model:");
			row.createCell(1).setCellValue(dataset.getLoggerModel());
			row.createCell(2).setCellValue("Serial Number:");
			row.createCell(3).setCellValue(dataset.getLoggerSerial().toString());
			row.createCell(4).setCellValue("Firmware version:");
			row.createCell(5).setCellValue(dataset.getLoggerFirmware().toString());

			row = sheet.createRow(2);
			row.createCell(0).setCellValue("Logging start time:");
			cell = row.createCell(1);
			long start = dataset.getLoggingStart();
			cell.setCellValue(TimeUtils.formatInstantForExcel(start));
			cell.setCellStyle(dateStyle);
			row.createCell(2).setCellValue("Logging end time:");
			cell = row.createCell(3);
			long end = dataset.getLoggingEnd();
			cell.setCellValue(TimeUtils.formatInstantForExcel(end));
			cell.setCellStyle(dateStyle);
			row.createCell(4).setCellValue("Logging sampling period (s):");
			row.createCell(5).setCellValue(dataset.getSamplePeriod()/1000.0);

			sheet.groupRow(0, 5);

			/*
			 * Data column headings
			 */

			row = sheet.createRow(5);
			
			// The first column is reserved for the timestamp
			row.createCell(0).setCellValue("Timestamp");

			// This is for data channels
			for (int q = 0; q < dataset.getEngineeringChannelCount(); q++)
				row.createCell(q + 1).setCellValue(dataset.getEngineeringChannel(q).getName());

			// Rows 0 to 2 hold logger info and rows 3 and 4 stay empty, so data starts at row 6,
			// just below the heading row 5.
			int rownum = 6;
			
			/*
			 *  We have a default cap as 65,500 (1 page contains 65K rows)
			 */
			int numberOfSamples = dataset.getNSamples();
			// Caps the data rows at 65500, under the 65536-row maximum of an .xls sheet, leaving
			// room for the six header rows above.
			if (numberOfSamples > XLS_LIMIT) {
				LOG.info(String.format("Dataset contains %d samples which is larger than the limit per page (%d) so we are truncating the data", numberOfSamples,XLS_LIMIT));
				numberOfSamples = XLS_LIMIT;
				// Tell the user
				Display.getDefault().asyncExec(()->
						MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_TITLE, Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART1+ " " + dataset.getNSamples() +" "+Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART2 +"\r\n"+Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART3+ "\r\n" + Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART4 + "\r\n\r\nMatlab (.mat)\r\nRText (.txt)\r\nOcean Data View (.txt)\r\n"));
			}
			
			/* Now write the data */
			for (int n = 0; n < numberOfSamples; n++) {
				// A sample index where no channel has a value is left out entirely, so spreadsheet
				// rows can be fewer than numberOfSamples.
				boolean timebreak = true; // assume
				IRuskinChannel timeChannel = dataset.getEngineeringChannel(0);
				for (IRuskinChannel channel : dataset.getAllEngineeringChannels()) {
					if (channel.getItemCount()>n && channel.getY(n)!=null) {
						timebreak = false; // at least one channel has data here
						if (timeChannel.getItemCount()<=n) timeChannel = channel;
						break;
					}
				}
				if (!timebreak) {
					row = sheet.createRow(rownum++);
					cell = row.createCell(0);
					// Every row takes its timestamp from channel 0's X value at the same index (or from
					// a channel with data there when channel 0 is shorter), so all channels are assumed
					// to share one time axis.
					cell.setCellValue(TimeUtils.formatInstantForExcelTimestamp(timeChannel.getX(n).longValue()));
					cell.setCellStyle(dateStyle);
					for (int m = 0; m < dataset.getEngineeringChannelCount(); m++) {
						cell = row.createCell(m + 1);
						// Channels shorter than the current index leave their cell blank instead
						// of reading past their end.
						if (dataset.getEngineeringChannel(m).getItemCount()>n) {
							// Only set a value if there is one (case for EventChannels where data only at events, not real time line)
							Number value= dataset.getEngineeringChannel(m).getY(n);
							if (value!=null) cell.setCellValue(value.doubleValue());
						}
					}
				}
			}

			// Only the first eight columns are auto-sized; columns from channel eight onward keep
			// the default width.
			for (int n = 0; n < 8; n++) sheet.autoSizeColumn((short) n);

			try (FileOutputStream fileOut = new FileOutputStream(filename)) {
				wb.write(fileOut);
			}
		} catch (IOException e1) {
			// Write failures are logged and rethrown unchecked, so the caller sees that the file was
			// not produced.
			LOG.error(e1.getMessage());
			throw new UncheckedIOException(e1);
		}

	}

}
