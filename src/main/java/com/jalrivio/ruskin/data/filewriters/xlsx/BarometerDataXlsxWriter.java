/*
 * Builds an Excel workbook in memory with one "Barometer Data" sheet and returns its bytes. Rows 0
 * to 4 hold a header block with the start and stop times, the source's database name and the data
 * column titles. Each reference reading then takes one row from row 5 on. Every time is written
 * twice, as a UTC date serial under one shared date style and as raw epoch milliseconds, so the
 * style is created before any row that uses it.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class BarometerDataXlsxWriter {

    private static final String SHEET_NAME = "Barometer Data";
    /**
     * Epoch millisecond 0 becomes serial 25569, the day number the spreadsheet gives the Unix
     * epoch.
     */
    private static final double EXCEL_EPOCH_OFFSET_DAYS = 25569d;
    private static final double MILLIS_PER_DAY = 24d * 60 * 60 * 1000;

    private BarometerDataXlsxWriter() {
    }

    public static byte[] write(final PcalSource pcalSource, final long start, final long end, final List<ReferenceData> data) throws IOException {
        // Both resources close when the method returns, after toByteArray has already taken the
        // finished bytes.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            final XSSFSheet sheet = workbook.createSheet(SHEET_NAME);

            final CellStyle utcDateStyle = createUtcDateStyle(workbook);

            setColumnWidths(sheet);

            writeMetadataRows(sheet, pcalSource, start, end, utcDateStyle);
            writeDataRows(sheet, pcalSource, data, utcDateStyle);

            workbook.write(baos);
            return baos.toByteArray();
        }
    }

    /**
     * Widths are in POI's units of 1/256 of a character, so 3072 fits about 12 characters and
     * 7168, for the date column, about 28.
     */
    private static void setColumnWidths(final XSSFSheet sheet) {
        sheet.setColumnWidth(0, 3072);
        sheet.setColumnWidth(1, 7168);
        sheet.setColumnWidth(2, 4096);
        sheet.setColumnWidth(3, 2560);
        sheet.setColumnWidth(4, 3072);
    }

    /**
     * One style is made and shared by every date cell; the ".000" part of the pattern shows
     * milliseconds.
     */
    private static CellStyle createUtcDateStyle(final XSSFWorkbook workbook) {
        final CreationHelper creationHelper = workbook.getCreationHelper();
        final CellStyle style = workbook.createCellStyle();
        style.setDataFormat(creationHelper.createDataFormat().getFormat("yyyy-MM-dd HH:mm:ss.000"));
        return style;
    }

    /**
     * The header block fills rows 0 to 4 and writeDataRows starts at row 5, so the two must change
     * together.
     */
    private static void writeMetadataRows(final XSSFSheet sheet, final PcalSource pcalSource,
            final long start, final long end, final CellStyle utcDateStyle) {

        // Row 0: column headers
        final Row headerRow = sheet.createRow(0);
        headerRow.createCell(1).setCellValue("Human Time (UTC)");
        headerRow.createCell(2).setCellValue("Unix Time");

        // Row 1: start time
        final Row startRow = sheet.createRow(1);
        startRow.createCell(0).setCellValue("Start time");
        final Cell startDateCell = startRow.createCell(1);
        startDateCell.setCellValue(toExcelSerialUtc(start));
        startDateCell.setCellStyle(utcDateStyle);
        startRow.createCell(2).setCellValue(start);

        // Row 2: stop time
        final Row stopRow = sheet.createRow(2);
        stopRow.createCell(0).setCellValue("Stop time");
        final Cell stopDateCell = stopRow.createCell(1);
        stopDateCell.setCellValue(toExcelSerialUtc(end));
        stopDateCell.setCellStyle(utcDateStyle);
        stopRow.createCell(2).setCellValue(end);

        // Row 3: source
        final Row sourceRow = sheet.createRow(3);
        sourceRow.createCell(0).setCellValue("Source");
        sourceRow.createCell(1).setCellValue(pcalSource.getDBName());

        // Row 4: data column headers
        final Row dataHeaderRow = sheet.createRow(4);
        dataHeaderRow.createCell(1).setCellValue("Time (UTC)");
        dataHeaderRow.createCell(2).setCellValue("timestamp");
        dataHeaderRow.createCell(3).setCellValue("sourceID");
        dataHeaderRow.createCell(4).setCellValue("reading");
    }

    /**
     * An empty list leaves only the header block. Column 3 repeats the same source id on every
     * row, because all readings are tagged with the one source passed in.
     */
    private static void writeDataRows(final XSSFSheet sheet, final PcalSource pcalSource,
            final List<ReferenceData> data, final CellStyle utcDateStyle) {

        int rowIndex = 5;
        for (final ReferenceData d : data) {
            final Row row = sheet.createRow(rowIndex++);
            // Col 0: left empty
            final Cell dateCell = row.createCell(1);
            dateCell.setCellValue(toExcelSerialUtc(d.getTstamp()));
            dateCell.setCellStyle(utcDateStyle);
            row.createCell(2).setCellValue(d.getTstamp());
            row.createCell(3).setCellValue(pcalSource.getId());
            row.createCell(4).setCellValue(d.getValue());
        }
    }

    /**
     * Divides milliseconds by the length of a day and adds the epoch offset, so 43,200,000 ms
     * (noon on the epoch day) gives 0.5 + 25569 = 25569.5. No time zone is applied, so the serial
     * shows UTC.
     */
    private static double toExcelSerialUtc(final long epochMillis) {
        return epochMillis / MILLIS_PER_DAY + EXCEL_EPOCH_OFFSET_DAYS;
    }
}
