/*
 * Builds the Metadata worksheet from a fixed sequence of section writers that all share one
 * workbook cursor, so the queue order is the order in which the blocks appear down the sheet.
 * After every section the cursor moves to a new row, even for sections whose create returns early
 * without writing. One progress event is fired at the start, and the elapsed time is logged at
 * debug level.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

public class MetaDataSheet extends CreateWorkbook implements IExportEntity {
	
	private static final Logger LOG = Logger.getLogger(MetaDataSheet.class);
	private static final String METADATA_SHEET_NAME = "Metadata";
	
	private long dataStart;
	private long dataEnd;
	private IDataset dataSet;
	private XLSXFileDataWriter xlsxFileData;
	
	public MetaDataSheet(long dataStart, long dataEnd, CreateWorkbook workbook, XLSXFileDataWriter xlsxFileData) {
	    // The parent takes the shared workbook, and each section is handed super.getWorkbook()
	    // rather than this sheet object.
	    super(workbook);

		this.dataStart = dataStart;
		this.dataEnd = dataEnd;
		this.dataSet = xlsxFileData.getDataset();
		this.xlsxFileData = xlsxFileData;
	}

	@Override
	public void create(int datasetId) {
		xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_HEADER);
		long startTime = System.currentTimeMillis();

        createSheet(METADATA_SHEET_NAME);

        Queue<ISection> sections = addSections();
		// Sections are polled in insertion order, so moving an add in addSections moves that block
		// on the sheet. The advanceRow after each section puts the next section's header on a
		// fresh row.
		while (sections.size() > 0) {
			ISection section = sections.poll();
			section.create();
			advanceRow();
		}

		// Eight copies of "Time" are passed to adjustColumnWidths in place of real headings,
		// giving it one entry for each of the first eight columns.
		String [] columns = new String[8];
		Arrays.fill( columns, "Time" );

		adjustColumnWidths(columns);

		long endTime = System.currentTimeMillis();
		LOG.debug("Creating " + METADATA_SHEET_NAME + " took " + (endTime-startTime) + "ms.");
	}

    private Queue<ISection> addSections() {
        Queue<ISection> sections = new LinkedList<>();
        sections.add(new MetaDataVersionSection( dataSet, super.getWorkbook() ));
        sections.add(new MetaDataExportSection( dataStart, dataEnd, xlsxFileData.getOffset(), super.getWorkbook() ));
        sections.add(new MetaDataCommentSection( dataSet, super.getWorkbook() ));
        sections.add(new MetaDataInstrumentSection( dataSet, super.getWorkbook() ));
        sections.add(new MetaDataChannelsSection( dataSet, super.getWorkbook() ));
        sections.add(new MetaDataChannelCalibrationSection( dataSet, super.getWorkbook() ));
        sections.add(new MetaDataSensorsSection( dataSet, super.getWorkbook() ));
        sections.add(new MetaDataSchedulesSection( dataSet, xlsxFileData.getOffset(), super.getWorkbook()  ));
        sections.add(new MetaDataSamplingSection( dataSet, super.getWorkbook()  ));
        sections.add(new MetaDataParametersSection( dataSet, super.getWorkbook() ));
        sections.add(new MetaDataDeploymentSection( dataSet, super.getWorkbook() ));
        return sections;
    }
}
