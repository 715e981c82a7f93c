package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.util.List;

import org.apache.log4j.Logger;

public class EventsSheet extends CreateWorkbook implements IExportEntity
{
    private static final Logger LOG = Logger.getLogger(EventsSheet.class);

    private static final String EVENTS_SHEET_NAME = "Events";
    private IDataset dataSet;
    private long dataStart;
    private long dataEnd;

    private XLSXFileDataWriter xlsxFileData;

    /**
     * Copies the workbook.
     *
     * @param dataStart - start time of the dataset
     * @param dataEnd - end time of the dataset
     * @param createWorkbook - the workbook class
     * @param xlsxFileData - XLSX file data
     */
    public EventsSheet(long dataStart, long dataEnd, CreateWorkbook createWorkbook, XLSXFileDataWriter xlsxFileData)
    {
        super(createWorkbook);

        this.dataSet = xlsxFileData.getDataset();
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.xlsxFileData = xlsxFileData;
    }

    /**
     * Writes the Events section of the XLSX file.
     *
     * @param dataSetId - id of the dataset
     */
    @Override
    public void create(int dataSetId)
    {
        xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_EVENTS);

        // The cast assumes the dataset is an RSKDataset; the progress event fires even when the
        // list turns out empty.
        List<IL2Event> events = ((RSKDataset) dataSet).getAllEvents();

        /* If there are no entries in the list, then don't create the sheet, and return */
        if (events.isEmpty())
        {
            return;
        }

        long time = System.currentTimeMillis();

        /* Keeps the index of the events sheet */
        int sheetIndex = 1;

        createSheet(EVENTS_SHEET_NAME);

        double offset = xlsxFileData.getOffset();
        String[] header;

        if (dataSet.hasMultiScheduleSchema())
        {
            header = new String[] { "Time", "Schedule", "Channel", "Type", "Text" };

        }
        else
        {
            header = new String[] { "Time", "Type" };
        }

        createEventsHeader(header);

        for (IL2Event event : events)
        {
            // Events outside the inclusive time range are skipped before a row is made.
            if (event.getTime() < dataStart || event.getTime() > dataEnd)
            {
                continue;
            }

            // Break the events table into multiple sheets at the limit (1048575)
            if (sheet.getLastRowNum() == XLSX_ROW_LIMIT)
            {
                adjustColumnWidths(header);
                sheetIndex++;

                createNextPage(sheetIndex, EVENTS_SHEET_NAME);
                createEventsHeader(header);
            }

            advanceRow();

            /* Adds the time of the event */
            getNextCell().setCellValue(TimeUtils.getDateForExcel(event.getTime(), offset));
            getCurrentCell().setCellStyle(dateTimeStyle);

            if (dataSet.hasMultiScheduleSchema())

            {
                /* Adds the schedule of which the event occurred on */
                getNextCell().setCellValue(event.getScheduleId());

                /* Adds the channel of which the event occurred on */
                getNextCell().setCellValue(event.getChannelIndex());

                /* Adds the event type */
                getNextCell().setCellValue(event.getEvent().getType());
            }

            /* Adds the event descriptive */
            getNextCell().setCellValue(event.getExportText());
        }

        adjustColumnWidths(header);

        LOG.debug(String.format("Creating %s took %dms.", EVENTS_SHEET_NAME, System.currentTimeMillis() - time));
    }

    /**
     * Creates the table headers for the spreadsheet.
     *
     * @param columnTitles - cell titles
     */
    private void createEventsHeader(String[] columnTitles)
    {
        insertHeaderBar(EVENTS_SHEET_NAME, columnTitles.length);
        insertHeaderCells(columnTitles);
    }
}
