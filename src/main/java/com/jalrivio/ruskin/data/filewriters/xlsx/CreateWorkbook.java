package com.jalrivio.ruskin.data.filewriters.xlsx;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Base workbook class. Contains all of the general methods for manipulating the workbook. Extending this will let you
 * add on general page contents.
 *
 */
public class CreateWorkbook
{
    /**
     * Highest zero-based row index on an XLSX sheet; the sheets split their tables when the last
     * row reaches this index.
     */
    protected static final int XLSX_ROW_LIMIT = 1048575;

    /* The current row and cell of the workbook */
    protected Row row;
    protected Cell cell;
    /**
     * Index of the next row to create; advanceRow uses it and then increments it, so it is always
     * one past the current row.
     */
    protected int rowIndex;
    /**
     * Index of the next cell to create in the current row; reset to 0 on every new row.
     */
    protected int cellIndex;

    protected SXSSFWorkbook wb;
    protected SXSSFSheet sheet;

    /* Formatting styles */
    protected CellStyle formatDoubleTo4DecimalPlaces;
    protected CellStyle formatDoubleTo3DecimalPlaces;
    protected CellStyle dateTimeStyle;
    private CellStyle tableHeaderStyle;
    private CellStyle sectionHeaderStyle;

    // @formatter:off
    /**
     * Constructs a new CreateWorkbook from a <code>SXSSFWorkbook</code>
     * 
     * @param  workbook the SXSSFWorkbook to use
     */

    // @formatter:on
    public CreateWorkbook(SXSSFWorkbook workbook)
    {
        this.wb = workbook;
    }

    // @formatter:off
    /**
     * Constructs a new CreateWorkbook from an existing CreateWorkbook.
     *
     * @param  workbook the workbook to copy
     */
    // @formatter:on
    public CreateWorkbook(CreateWorkbook workbook)
    {
        // Copies share the same workbook, sheet, row and styles, so every section writes into one
        // output file. The indices are copied by value, so a copy does not advance the row or cell
        // position of its source.
        this.cell = workbook.cell;
        this.cellIndex = workbook.cellIndex;
        this.dateTimeStyle = workbook.dateTimeStyle;
        this.formatDoubleTo3DecimalPlaces = workbook.formatDoubleTo3DecimalPlaces;
        this.formatDoubleTo4DecimalPlaces = workbook.formatDoubleTo4DecimalPlaces;
        this.row = workbook.row;
        this.rowIndex = workbook.rowIndex;
        this.sectionHeaderStyle = workbook.sectionHeaderStyle;
        this.sheet = workbook.sheet;
        this.tableHeaderStyle = workbook.tableHeaderStyle;
        this.wb = workbook.wb;
    }

    /**
     * Adjusts the column width to fit according to column titles.
     *
     * @param columns - the columns that require adjusting
     */
    public void adjustColumnWidths(String... columns)
    {
        // Widths are applied from column 0 in argument order, so the titles must match the column
        // order of the table.
        int i = 0;
        for (String col : columns)
        {
            sheet.setColumnWidth(i++, calculateColumnWidth(col));
        }
    }

    /**
     * Increments the row and moves pointer down.
     */
    public void advanceRow()
    {
        // A row index that is already in use is not reused here, so callers must not reset
        // rowIndex on a sheet that already has rows.
        row = sheet.createRow(rowIndex++);
        resetCellIndex();
    }

    /**
     * Calculates the width on basis of text length.
     *
     * @param columnText - the length of the column title
     * @return width to set column to
     */
    private int calculateColumnWidth(String columnText)
    {
        // Widths are in 1/256ths of a character. For example, a 12-character title gives 12 *
        // 1.14388 * 256 = 3513, a short "Time" gives 21 * 1.14388 * 256 = 6149, and other short
        // titles give 11 * 1.14388 * 256 = 3221.
        final int bufferChars = 11;
        final int bufferTime = 21;
        final double correctionFactor = 1.14388;
        final double POIoffset = 256;

        /* If the length of the text is greater specific to exceed defaults, use the length */
        if (columnText.length() >= bufferChars + 1)
        {
            return (int) (columnText.length() * correctionFactor * POIoffset);
        }

        /* If the text contains time or date, use this to avoid chopping the content */
        if (columnText.toLowerCase().contains("time") || columnText.toLowerCase().contains("date"))
        {
            return (int) (bufferTime * correctionFactor * POIoffset);
        }

        /* The width will be the standard length to be set to, modified to reflect the size of the column */
        return (int) (bufferChars * correctionFactor * POIoffset);
    }

    /**
     * Checks to see if we can create a new page and a new sheet.
     *
     * @param size - current index of the derived page
     * @param name - name of the sheet to create
     */
    public void createNextPage(int size, String name)
    {
        // Page 0 keeps the bare name; later pages add the number, so page 2 of "Errors" is named
        // "Errors2".
        createSheet(name + ((size == 0) ? "" : (size + "")));
    }

    /**
     * Instantiates a new worksheet.
     *
     * @param name - name of the worksheet
     */
    public void createSheet(String name)
    {
        // Creating a new sheet moves all later writes onto it and restarts the row and cell
        // position at 0.
        sheet = wb.createSheet(name);
        resetRowIndex();
        resetCellIndex();
    }

    /**
     * Creates the styles for the workbook.
     */
    public void createStyles()
    {
        // Bold table header font
        Font boldFont = wb.createFont();
        boldFont.setBold(true);

        // Create table header style
        tableHeaderStyle = wb.createCellStyle();
        tableHeaderStyle.setBorderTop(BorderStyle.HAIR);
        tableHeaderStyle.setBorderBottom(BorderStyle.HAIR);
        tableHeaderStyle.setFont(boldFont);

        // Create section header style
        sectionHeaderStyle = wb.createCellStyle();
        sectionHeaderStyle.setFont(boldFont);
        sectionHeaderStyle.setFillBackgroundColor(IndexedColors.LAVENDER.getIndex());
        sectionHeaderStyle.setFillPattern(FillPatternType.FINE_DOTS);

        // Create number format styles
        formatDoubleTo4DecimalPlaces = wb.createCellStyle();
        formatDoubleTo4DecimalPlaces.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("0.0000"));

        formatDoubleTo3DecimalPlaces = wb.createCellStyle();
        formatDoubleTo3DecimalPlaces.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("0.000"));

        // Date-Time style
        dateTimeStyle = wb.createCellStyle();
        // Shows the Excel date serial value down to milliseconds.
        dateTimeStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-MM-dd HH:mm:ss.000"));
    }

    public Cell getCell(int index)
    {
        // Returns null if that cell has not been created in the current row.
        return row.getCell(index);
    }

    public Cell getCurrentCell()
    {
        return cell;
    }

    public Cell getNextCell()
    {
        // Creates a new cell at the current position and advances the cell position; the row must
        // already exist through advanceRow.
        cell = row.createCell(cellIndex++);
        return cell;
    }

    public CreateWorkbook getWorkbook()
    {
        return this;
    }

    /**
     * Inserts a header bar at the beginning of the columns.
     *
     * @param title - title of the header
     * @param size - length of the width to apply the style to
     */
    public void insertHeaderBar(String title, int size)
    {
        // The title goes in cell 0 and spans the given number of columns. A size of 1 or less
        // gives no merge.
        advanceRow();
        getNextCell().setCellValue(title);
        mergeCells(0, size - 1);
        getCell(0).setCellStyle(sectionHeaderStyle);
        // Resetting the cell index leaves the next call free to start a new row.
        resetCellIndex();
    }

    /**
     * Inserts the columns of the descriptive table.
     *
     * @param columnTitles - titles of the columns
     */
    public void insertHeaderCells(String... columnTitles)
    {
        advanceRow();
        for (String columnTitle : columnTitles)
        {
            getNextCell().setCellValue(columnTitle);
        }
        // This assumes the new row holds only the title cells, so every cell from 0 up to the
        // title count exists.
        for (int i = 0; i < row.getPhysicalNumberOfCells(); i++)
        {
            getCell(i).setCellStyle(tableHeaderStyle);
        }
        resetCellIndex();
    }

    /**
     * Merges the defined column indices (start and end) in the current row.
     *
     * @param start - Id of first column to merge
     * @param end - Id of the last column to merge
     */
    public void mergeCells(int start, int end)
    {
        CellRangeAddress cellRange = new CellRangeAddress(row.getRowNum(), row.getRowNum(), start, end);

        // A single-cell or reversed range is skipped, because the library rejects merged regions
        // that cover fewer than two cells.
        if (end - start > 0)
        {
            sheet.addMergedRegion(cellRange);
        }
    }

    /**
     * Sets the cell index back to 0.
     */
    public void resetCellIndex()
    {
        this.cellIndex = 0;
    }

    /**
     * Resets the index of the row to 0.
     */
    private void resetRowIndex()
    {
        this.rowIndex = 0;
    }

}
