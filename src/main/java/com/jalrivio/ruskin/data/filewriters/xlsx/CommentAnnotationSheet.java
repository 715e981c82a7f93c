/*
 * Writes a "Comment annotation" sheet listing the comment regions chosen for the export range, one
 * row each with start time, end time, label and comment text. When no region falls in the range no
 * sheet is created, though the progress event and helper reset still happen. Progress messages go
 * out about once per 1% of regions, and each row's write time is recorded with the progress
 * helper.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.FileWriterUtility;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.ExportProgressHelper;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

import java.util.List;

import org.apache.log4j.Logger;

public class CommentAnnotationSheet extends CreateWorkbook implements IExportEntity {

    private static final Logger LOG = Logger.getLogger(CommentAnnotationSheet.class);
    private static final String COMMENT_ANNOTATION_SHEET_NAME = "Comment annotation";
    private IDataset dataSet;
    private long dataStart;
    private long dataEnd;
    private ExportProgressHelper progressHelper;
    private XLSXFileDataWriter xlsxFileData;

    public CommentAnnotationSheet(long dataStart, long dataEnd,  ExportProgressHelper progressHelper, CreateWorkbook workbook, XLSXFileDataWriter xlsxFileData) {
        super(workbook);
        this.dataSet = xlsxFileData.getDataset();
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.progressHelper = progressHelper;
        this.xlsxFileData = xlsxFileData;
    }

    /**
     * Creates a comment annotation sheet in the excel workbook
     */
    @Override
    public void create(int datasetId) {
        xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_ANNOTATIONS);
        progressHelper.resetValues(100);
        // Regions are requested by type COMMENT, which the cast to CommentRegion below relies on.
        List<Region> regions = FileWriterUtility.getRegionsInSelectedTime(((RSKDataset) dataSet).getRegionsByType(datasetId, RegionType.COMMENT), dataStart, dataEnd);

        if (regions.isEmpty()) {
            return;
        }
        long t = System.currentTimeMillis();

        createSheet(COMMENT_ANNOTATION_SHEET_NAME);
        insertHeaderBar(COMMENT_ANNOTATION_SHEET_NAME, 4);
        String[] headings = {"Time 1", "Time 2", "Label", "Comment"};
        insertHeaderCells(headings);

        int annotationCount = 0;
        int numberOfAnnotations = regions.size();
        // Rounds up, so 250 regions give a step of 3, with messages on regions 0, 3, 6 and so on.
        // The list is not empty here, so the step is at least 1.
        int messageCount = (int) Math.ceil(numberOfAnnotations / 100d);
        for (Region regionRegion : regions) {
            CommentRegion comment = (CommentRegion) regionRegion;
            advanceRow();

            // The post-increment makes the first region send a message and leaves annotationCount
            // as the number of regions started, so the estimate covers those still after it.
            if ((annotationCount++ % messageCount) == 0) {
                xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                xlsxFileData.fireIOProgress(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING,
                        progressHelper.getTimeEstimate(numberOfAnnotations - annotationCount));
            }

            long t1 = System.currentTimeMillis();
            // The offset is read again for each row, and both times are converted with it.
            double offset = xlsxFileData.getOffset();
            getNextCell().setCellValue(TimeUtils.getDateForExcel(comment.getStart(), offset));
            getCurrentCell().setCellStyle(dateTimeStyle);
            getNextCell().setCellValue(TimeUtils.getDateForExcel(comment.getEnd(), offset));
            getCurrentCell().setCellStyle(dateTimeStyle);

            getNextCell().setCellValue(comment.getName());
            // Newlines become "|" so each comment stays on one line in its cell. The description
            // must not be null here.
            getNextCell().setCellValue(comment.getDescription().replace("\n", "|"));

            long t2 = System.currentTimeMillis();
            // Records with the progress helper how long this row took to write.
            progressHelper.updateTimeTracker(t1, t2);
        }

        adjustColumnWidths(headings);
        LOG.debug("Creating " + COMMENT_ANNOTATION_SHEET_NAME + " took " + (System.currentTimeMillis() - t) + "ms.");
    }
}
