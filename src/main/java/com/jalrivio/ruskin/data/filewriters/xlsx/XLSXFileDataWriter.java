/*
 * Writes a dataset to an .xlsx file through Apache POI's streaming SXSSFWorkbook. It builds a
 * queue of sheet writers that share one CreateWorkbook, runs each one with the dataset id, then
 * writes the workbook to the file and disposes it. The export window dataStart to dataEnd is fixed
 * at construction: from the first and last sample times, from a given region, or from the field
 * defaults. Every sheet receives the same window. Only RSKDataset input produces a file. Progress
 * events mark the finalizing step, with a time estimate, and the finish.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.AbstractRBRFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.ExportProgressHelper;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class XLSXFileDataWriter extends AbstractRBRFileDataWriter {
	
	private static final Logger LOG = Logger.getLogger(XLSXFileDataWriter.class);
	/**
	 * One below the 1,048,576-row limit of an .xlsx sheet; here it only caps the size of the
	 * streaming row window.
	 */
	private static final int XLSX_ROW_LIMIT = 1048575;
	/**
	 * Divisor for the finalizing estimate: sheet building that took 8000 ms gives an estimate of
	 * 2.0.
	 */
	private static final float FINALIZING_TIME_ESTIMATE = 4000;
	
	/**
	 * These defaults remain when the region constructor is given null: from zero up to the maximum
	 * logger time.
	 */
	private long dataStart = 0;
	private long dataEnd = TimeUtils.getMaximumLoggerTime();
	private SXSSFWorkbook wb;	
	private ExportProgressHelper progressHelper = new ExportProgressHelper();
	
	public XLSXFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);

		// A dataset that is not an RSKDataset gets the full logger time range, but writeData then
		// returns without writing anything.
		dataStart = (dataset instanceof RSKDataset) ? ((RSKDataset) dataset).getFirstSampleTime() : TimeUtils.getMinimumLoggerTime();
		dataEnd =  (dataset instanceof RSKDataset) ? ((RSKDataset) dataset).getLastSampleTime() : TimeUtils.getMaximumLoggerTime();
	}
	
	public XLSXFileDataWriter(String filename, IDataset dataset, Region region) throws IOException {
		super(filename, dataset);
    
		if (region != null) {
			this.dataStart = region.getStart();
			this.dataEnd = region.getEnd();
		}
	}
	
	@Override
	public void writeData( ) {

	    LOG.info("Creating XLSX file");

        if( !(dataset instanceof RSKDataset) ) {
            return;
        }
		
		// At most min(1048575, 10000), which is 10000 rows per sheet, are kept in memory. Older
		// rows are flushed to temporary files, which dispose removes at the end.
		wb = new SXSSFWorkbook(Math.min(XLSX_ROW_LIMIT, 10000));
		CreateWorkbook workbook = new CreateWorkbook(wb);

        // Runs before any sheet is built, because the sheets apply the workbook's styles, such as
        // dateTimeStyle, to their date cells.
        workbook.createStyles();
		
		long time = System.currentTimeMillis();
        Queue<IExportEntity> sheets = addSheets(workbook);
        while(sheets.size() > 0) {
            IExportEntity sheet = sheets.poll();
            // Every sheet gets the same dataset id, and the sheets write in queue order, so the
            // order in addSheets is the tab order.
            sheet.create( ((RSKDataset) dataset).getId() );
        }
        
        // The estimate is the sheet-building time divided by 4000, so a 6000 ms build gives 1.5.
        progressHelper.setFinalizingTimeEstimate((System.currentTimeMillis() - time) / FINALIZING_TIME_ESTIMATE);
		fireIOProgress(IOProgressEventType.WRITING_FINALIZING);
		// The int cast drops the fraction: an estimate of 1.5 is reported as 1.
		fireIOProgress(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING, TimeUtils.getTimeEstimateString((int) progressHelper.getFinalizingTimeEstimate()));

        writeToStream();

		fireIOProgress(IOProgressEventType.WRITING_FINISHED);

		wb.dispose(); // to delete temp files

		LOG.info("Finished creating XLSX file: " + TimeUtils.formatDuration(System.currentTimeMillis() - time));
	}

    private Queue<IExportEntity> addSheets(CreateWorkbook workbook) {
        Queue<IExportEntity> sheets = new LinkedList<>();
		sheets.add(new MetaDataSheet(dataStart, dataEnd, workbook, this));
		sheets.add(new CommentAnnotationSheet(dataStart, dataEnd, progressHelper, workbook, this));
		sheets.add(new GeoLocationAnnotationSheet(dataStart, dataEnd, workbook, this));
		sheets.add(new ProfileAnnotationSheet(dataStart, dataEnd, workbook,this));
		sheets.add(new EventsSheet(dataStart, dataEnd, workbook, this));
		sheets.add(new ErrorsSheet(dataStart, dataEnd, workbook, this));
		sheets.add(new CalculatedDataSheet(dataStart, dataEnd, false, progressHelper, workbook, this));

        if( RBRPreferences.isExportRawDataEnabled() ) {
            // The same class with the flag set to true adds a second, raw-data sheet, but only
            // when the export-raw-data preference is enabled.
            sheets.add(new CalculatedDataSheet(dataStart, dataEnd, true, progressHelper, workbook, this));
        }
        sheets.add(new BurstDataSheet(dataStart, dataEnd, workbook, this));
        sheets.add(new WaveDataSheet(dataStart, dataEnd, workbook, this));
        return sheets;
    }

    private void writeToStream() {
        // The stream is closed by try-with-resources; the writer itself is closed in finally even
        // if writing fails, and IO errors are logged and rethrown unchecked.
        try(FileOutputStream fileOut = new FileOutputStream(filename);) {
            try {
                wb.write(fileOut);
            }
            catch (FileNotFoundException ex) {
                LOG.error(ex.getMessage());
                // FileNotFoundException is an IOException, so after finally closes the writer, the
                // rethrow is caught by the outer catch and wrapped in a RuntimeException.
                throw ex;
            } finally {
                LOG.info("Closing xls file");
                this.close();
            }
        } catch (IOException e) {
            LOG.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
