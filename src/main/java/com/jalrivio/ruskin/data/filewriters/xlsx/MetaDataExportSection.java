package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;

import java.util.Date;

/**
 * Class to create the Export meta data section
 *
 */
public class MetaDataExportSection implements ISection {

    private static final String EXPORT_SECTION = "Export";

    private static final String EXPORT_TIME_HEADING = "Export Time";
    private static final String DATA_START_HEADING = "Data start time";
    private static final String DATA_END_HEADING = "Data end time";

    private long dataStart;
    private long dataEnd;
    private double offset;
    private CreateWorkbook workbook;

    /**
     * Constructor
     *
     * @param dataStart
     *            time of the exported data
     * @param dataEnd
     *            time of the exported data
     * @param offset
     *            logger time offset
     * @param workbook
     *            create sheets in
     */
    public MetaDataExportSection(long dataStart, long dataEnd, double offset, CreateWorkbook workbook) {
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.offset = offset;
        this.workbook = workbook;
    }

    /**
     * Creates the section in the workbook
     * <p>
     * Adds the headings and data to the selected sheet
     *
     */
    @Override
    public void create() {

        // The column count passed to the header bar must match the three headings and the three
        // values written below.
        workbook.insertHeaderBar(EXPORT_SECTION, 3);
        workbook.insertHeaderCells(EXPORT_TIME_HEADING, DATA_START_HEADING, DATA_END_HEADING);

        // Headings and values go in order, so each value falls under the heading in the same
        // column.
        workbook.advanceRow();
        // current date time
        workbook.getNextCell().setCellValue(new Date());
        workbook.getCurrentCell().setCellStyle(workbook.dateTimeStyle);

        // data start time
        workbook.getNextCell().setCellValue(TimeUtils.getDateForExcel(dataStart, offset));
        workbook.getCurrentCell().setCellStyle(workbook.dateTimeStyle);

        // data end time
        workbook.getNextCell().setCellValue(TimeUtils.getDateForExcel(dataEnd, offset));
        workbook.getCurrentCell().setCellStyle(workbook.dateTimeStyle);
    }
}
