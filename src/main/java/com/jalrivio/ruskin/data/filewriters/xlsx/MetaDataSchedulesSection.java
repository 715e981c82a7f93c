/*
 * Writes the Schedule block of the metadata sheet into a shared CreateWorkbook, in one of two
 * layouts chosen by whether the dataset has a multi-schedule schema. create calls both writers,
 * but each returns at once unless the schema matches, so exactly one of them writes. The single
 * layout is one row of three Excel date-times, shifted by the offset, followed by the sampling
 * mode. The multi layout gives each schedule a row and lists its channel labels down the fifth
 * column. Both writers cast the dataset to RSKDataset.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.util.Locale;

import org.apache.poi.ss.util.CellUtil;

public class MetaDataSchedulesSection implements ISection {
	
	private static final String SCHEDULE_SECTION = "Schedule";

    // single schedule
	private static final String END_TIME_HEADING = "End time";

    private static final String LOGGER_TIME_HEADING = "Logger time";
    private static final String MODE_HEADING = "Mode";

	private static final String START_TIME_HEADING = "Start time";

    private IDataset dataSet;
	private CreateWorkbook workbook;

    /**
     * Passed to TimeUtils.getDateForExcel with each of the three timestamps in the single-schedule
     * row.
     */
    private double offset;

	public MetaDataSchedulesSection( IDataset dataSet, double offset, CreateWorkbook workbook) {
		this.dataSet = dataSet;

        this.offset = offset;
        this.workbook = workbook;
	}

	@Override
	public void create() {
        singleScheduleSchemaData();
        multiScheduleSchemaData();
	}

    private void multiScheduleSchemaData() {

        if (!dataSet.hasMultiScheduleSchema()) {
            return;
        }
        workbook.insertHeaderBar(SCHEDULE_SECTION, 5);
        workbook.insertHeaderCells("Label", MODE_HEADING, "Storage", "Stream", "Channels");

        ((RSKDataset)dataSet).getSchedules().forEach(s -> {

            // Each schedule starts on a new row, and its first four cells are filled left to right
            // from the cell cursor.
            workbook.advanceRow();

            workbook.getNextCell().setCellValue(s.getLabel());
            workbook.getNextCell().setCellValue(s.getMode().toString());
            workbook.getNextCell().setCellValue(State.getState(s.isStored()));
            workbook.getNextCell().setCellValue(s.getStream().getKey());

            ((RSKDataset)dataSet).getScheduleChannels(s.getChannelGroupLabels()).forEach( c -> {
                // Labels go into column index 4, the fifth or "Channels" column, of the current
                // row, and then the row advances. The first channel therefore shares the
                // schedule's row, and each further channel gets its own row with the first four
                // columns left empty.
                CellUtil.createCell(workbook.row, 4, c.getLabel());
                workbook.advanceRow();
            });

        });
    }

    private void singleScheduleSchemaData() {

        if (dataSet.hasMultiScheduleSchema()) {
            return;
        }
        workbook.insertHeaderBar(SCHEDULE_SECTION, 4);
        workbook.insertHeaderCells(LOGGER_TIME_HEADING, START_TIME_HEADING, END_TIME_HEADING, MODE_HEADING);

        workbook.advanceRow();

        workbook.getNextCell().setCellValue(TimeUtils.getDateForExcel(dataSet.getLoggerTime(), offset));
        // getCurrentCell is the cell just filled by getNextCell, so the date style lands on the
        // value written on the line above.
        workbook.getCurrentCell().setCellStyle(workbook.dateTimeStyle);

        workbook.getNextCell().setCellValue(TimeUtils.getDateForExcel(dataSet.getLoggingStart(), offset));
        workbook.getCurrentCell().setCellStyle(workbook.dateTimeStyle);

        workbook.getNextCell().setCellValue(TimeUtils.getDateForExcel(dataSet.getLoggingEnd(), offset));
        workbook.getCurrentCell().setCellStyle(workbook.dateTimeStyle);

        // Locale.ROOT keeps the lower-cased mode name the same whatever the default locale is, for
        // example under Turkish casing rules.
        workbook.getNextCell().setCellValue(((RSKDataset)dataSet).getSamplingMode().name().toLowerCase(Locale.ROOT));
    }
}
