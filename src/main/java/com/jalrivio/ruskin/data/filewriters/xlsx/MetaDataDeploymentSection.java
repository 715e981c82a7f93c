package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.util.Arrays;
import java.util.List;

/**
 * Class to create the Deployment meta data section
 *
 */
public class MetaDataDeploymentSection implements ISection {

    private static final String DEPLOYMENT_SECTION = "Deployment";

    private static final String GATE_HEADING = "Gate";
    private static final String START_HEADING = "Start";

    private IDataset dataSet;
    private CreateWorkbook workbook;

    /**
     * Constructor
     *
     * @param dataSet
     *            to be exported
     * @param workbook
     *            create sheets in
     */
    public MetaDataDeploymentSection(IDataset dataSet, CreateWorkbook workbook) {
        this.dataSet = dataSet;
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

        // Only multi-schedule datasets get this section; otherwise nothing is written and the
        // cursor is left where it was.
        if (!dataSet.hasMultiScheduleSchema()) { return; }

        List<String> headings = Arrays.asList(GATE_HEADING, START_HEADING);

        workbook.insertHeaderBar(DEPLOYMENT_SECTION, headings.size());
        workbook.insertHeaderCells(headings.toArray(new String[headings.size()]));
        workbook.advanceRow();

        // The cast assumes every multi-schedule dataset is an RSKDataset; any other IDataset fails
        // here with a ClassCastException.
        workbook.getNextCell().setCellValue(((RSKDataset) dataSet).getGateCondition().getName());
        // Written as formatted text, not a date cell, so it is not given the workbook's date-time
        // style.
        workbook.getNextCell().setCellValue(TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss.SSS", dataSet.getLoggingStart()));
    }
}
