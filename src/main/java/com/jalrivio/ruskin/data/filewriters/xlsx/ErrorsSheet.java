package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.logger2.IL2Error;
import com.jalrivio.ruskin.data.logger2.L2ChannelErrorMarker;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Creates the errors section of the workbook.
 *
 */
public class ErrorsSheet extends CreateWorkbook implements IExportEntity
{
    private static final Logger LOG = Logger.getLogger(ErrorsSheet.class);

    private static final String ERRORS_SHEET_NAME = "Errors";

    private IDataset dataSet;
    private long dataStart;
    private long dataEnd;
    private XLSXFileDataWriter xlsxFileData;

    /**
     * Creates an Errors sheet, which is populated with the errors of the dataset.
     *
     * @param start - start time of the dataset
     * @param end - end time of the dataset
     * @param createWorkbook - base workbook
     * @param xlsxFileData - XLSX file data
     */
    public ErrorsSheet(long start, long end, CreateWorkbook createWorkbook, XLSXFileDataWriter xlsxFileData)
    {
        // This shares the caller's workbook but switches this copy to its own new sheet in create.
        super(createWorkbook);

        this.dataSet = xlsxFileData.getDataset();
        this.dataStart = start;
        this.dataEnd = end;
        this.xlsxFileData = xlsxFileData;
    }

    /**
     * Writes the error table to the XLSX sheet.
     *
     * @param dataSetId - id of the dataset
     */
    @Override
    public void create(int dataSetId)
    {
        /* Only printing Errors to an Error Sheet if they exist! */
        Iterator<IL2Error> il2ErrorIterator = ((RSKDataset) dataSet).getL2ErrorIterator();

        /* If there are no entries in the iterator, then don't create the sheet, and return */
        if (!il2ErrorIterator.hasNext())
        {
            return;
        }

        /* Start of the measuring of the dataset export */
        long time = System.currentTimeMillis();

        /* Keeps the index of the errors sheet */
        int sheetIndex = 1;

        createSheet(ERRORS_SHEET_NAME);

        double offset = xlsxFileData.getOffset();
        String[] header;

        // The single-schedule header lists 3 columns, but rows fill Time, name, and the channel
        // only for channel markers.
        if (dataSet.hasMultiScheduleSchema())
        {
            header = new String[] { "Time", "Schedule", "Channel", "Type", "Text" };
        }
        else
        {
            header = new String[] { "Time", "Type", "Channel" };
        }

        createErrorHeader(header);

        while (il2ErrorIterator.hasNext())
        {
            IL2Error error = il2ErrorIterator.next();

            /* Make sure to only add errors within the specified time range */
            if (error.getTime() < dataStart || error.getTime() > dataEnd)
            {
                continue;
            }

            // Break the errors table into multiple sheets at the limit (1048575)
            if (sheet.getLastRowNum() == XLSX_ROW_LIMIT)
            {
                adjustColumnWidths(header);
                sheetIndex++;

                createNextPage(sheetIndex, ERRORS_SHEET_NAME);
                createErrorHeader(header);
            }

            // The row is created only after the range and page checks, so skipped errors leave no
            // blank rows.
            advanceRow();

            /* Adds the time of the error */
            getNextCell().setCellValue(TimeUtils.getDateForExcel(error.getTime(), offset));
            getCurrentCell().setCellStyle(dateTimeStyle);

            if (dataSet.hasMultiScheduleSchema())
            {
                /* Adds the schedule of which the error occurred on */
                getNextCell().setCellValue(error.getScheduleId());

                /* Adds the channel of which the error occurred on */
                getNextCell().setCellValue(error.getChannelIndex());

                // The hex value fills the "Type" column and the name fills "Text".
                getNextCell().setCellValue(error.getError().getHexValue());

                /* Adds the error descriptive */
                getNextCell().setCellValue(error.getError().getName());
            }
            else
            {
                getNextCell().setCellValue(error.getError().getName());

                if (error instanceof L2ChannelErrorMarker)
                {
                    getNextCell().setCellValue(((L2ChannelErrorMarker) error).getChannelIndex());
                }
            }
        }

        adjustColumnWidths(header);

        LOG.debug("Creating Errors took " + (System.currentTimeMillis() - time) + "ms.");
    }

    /**
     * Creates the table header for the spreadsheet.
     *
     * @param columnTitles - titles of the columns
     */
    private void createErrorHeader(String[] columnTitles)
    {
        insertHeaderBar(ERRORS_SHEET_NAME, columnTitles.length);
        insertHeaderCells(columnTitles);
    }
}
