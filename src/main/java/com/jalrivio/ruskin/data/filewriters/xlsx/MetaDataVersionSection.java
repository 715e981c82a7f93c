/*
 * Writes the Version block. It puts the file format version, the current version for
 * multi-schedule datasets and 1.0.0 otherwise, beside the version string the dataset reports under
 * the Ruskin heading.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.Version;

public class MetaDataVersionSection implements ISection {

    private static final String VERSION_SECTION = "Version";
	private static final String FILE_HEADING = "File";
	private static final String RUSKIN_HEADING = "Ruskin";

    private IDataset dataSet;
    private CreateWorkbook workbook;

	public MetaDataVersionSection(IDataset dataSet, CreateWorkbook workbook) {
	    this.dataSet = dataSet;
        this.workbook = workbook;
	}

	@Override
	public void create() {
        workbook.insertHeaderBar(VERSION_SECTION, 2);
        workbook.insertHeaderCells(FILE_HEADING, RUSKIN_HEADING);
        workbook.advanceRow();
        // The same multi-schedule check drives the Schedule section's choice of layout, so the
        // format label stays in step with it.
        workbook.getNextCell().setCellValue(dataSet.hasMultiScheduleSchema() ?
                Version.CURRENTVERSION.toString() : Version.V_1_0_0.toString());
        workbook.getNextCell().setCellValue(dataSet.getVersion());
	}
}
