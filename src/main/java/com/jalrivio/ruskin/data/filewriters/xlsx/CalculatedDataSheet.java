/*
 * Writes sample readings to a "Data" sheet, or "Raw Data" in raw mode. A dataset with several
 * schedules gets one sheet per schedule, named with the schedule's label. Samples come from the
 * LRU sample caches for the export range, and each row holds a date cell and then one cell per
 * exported channel, taken from derived values or, in raw mode, from voltage ratios. Progress
 * messages go out about once per 1% of samples, and the progress count runs on from one schedule's
 * sheet to the next so the time-remaining estimate spans the whole export.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.FileWriterUtility;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.ExportProgressHelper;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;

public class CalculatedDataSheet extends CreateWorkbook implements IExportEntity {

    private static final Logger LOG = Logger.getLogger(CalculatedDataSheet.class);
    private static final String DATA_RAW_SHEET_NAME = "Raw Data";
    private static final String DATA_SHEET_NAME = "Data";
    private IDataset dataSet;
    private long dataStart;
    private long dataEnd;
    private boolean isRawData;
    private ExportProgressHelper progressHelper;
    private XLSXFileDataWriter xlsxFileData;

    public CalculatedDataSheet(long dataStart, long dataEnd, boolean isRawData, ExportProgressHelper progressHelper,
            CreateWorkbook workbook, XLSXFileDataWriter xlsxFileData) {
        super(workbook);
        this.dataSet = xlsxFileData.getDataset();
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.isRawData = isRawData;
        this.progressHelper = progressHelper;
        this.xlsxFileData = xlsxFileData;
    }

    @Override
    public void create(int datasetId) {
        xlsxFileData.fireIOProgress(isRawData ? IOProgressEventType.WRITING_RAWDATA : IOProgressEventType.WRITING_DATA);
        progressHelper.setStartTime();
        // The first loop opens every schedule's cache and adds up their sample counts, so the
        // message step covers all schedules. The second loop reuses the caches by position, which
        // relies on both loops walking the same schedule list in the same order.
        if (dataSet.hasMultiScheduleSchema()) {
            int iteration = 0;
            int progress = 1;
            long totalSamplesToProcess = 0;
            List<SampleCache> caches = new ArrayList<>();
            List<Schedule> schedules = ((RSKDataset) dataSet).getSchedules();
            for (Schedule schedule : schedules) {
                SampleCache cache = LruCache.getDirectDataCache(dataSet.getRskFile(), datasetId, schedule.getId());
                caches.add(cache);
                totalSamplesToProcess += cache.getSampleCount();
            }

            // The step rounds up, e.g. 250 samples give ceil(2.5) = 3, a message every third
            // sample.
            int sendMessageSample = (int) Math.ceil(totalSamplesToProcess / 100d);

            for (Schedule schedule : schedules) {
                Iterator<Sample> samplesIterator = caches.get(iteration).getSamplesByTime(dataStart, dataEnd);
                List<L2RuskinChannel> channels = new ArrayList<>(((RSKDataset) dataSet)
                        .getScheduleChannels(schedule.getChannelGroupLabels()));
                // createFile returns the advanced progress count, which feeds the next schedule's
                // call.
                progress = createFile(datasetId, samplesIterator, channels, schedule.getLabel(), progress, sendMessageSample);
                iteration++;
            }
        } else {
            int sendMessageSample = (int) Math.ceil(dataSet.getNSamples() / 100d);
            SampleCache cache = LruCache.getDirectDataCache(dataSet.getRskFile(), datasetId);
            Iterator<Sample> samplesIterator = cache.getSamplesByTime(dataStart, dataEnd);
            // Single-schedule data uses all channels and no label, so the sheet is plainly "Data"
            // or "Raw Data", and progress starts at 1.
            createFile(datasetId, samplesIterator, ((RSKDataset) dataSet).getChannels(), null, 1, sendMessageSample);
        }
    }

    /**
     * Writes one sheet, plus further pages as needed, from the iterator and returns the progress
     * count reached. A null or empty label adds no suffix, while label "Fast" would give
     * "Data_Fast".
     */
    public int createFile(int datasetId, Iterator<Sample> samplesIterator, List<L2RuskinChannel> channels, String scheduleLabel, int progress, int sendMessageSample) {
        long t = System.currentTimeMillis();
        String fileName = (isRawData ? DATA_RAW_SHEET_NAME : DATA_SHEET_NAME)
                + (StringUtilities.isNullOrEmpty(scheduleLabel) ? "" : "_" + scheduleLabel);
        createSheet(fileName);

        createDataTableHeader(fileName, channels);
        List<String> headingsList = FileWriterUtility.createDataTableHeader(isRawData, channels);
        String[] headings = headingsList.toArray(new String[headingsList.size()]);  // used for column autosize

        int dataPageIndex = 1;
        int sampleIndex = 0;
        long loggerOffset = TimeUtils.offsetToZoneOffsetInMilliSeconds(xlsxFileData.getOffset());
        long systemOffset = TimeUtils.getSystemOffsetFromUTCAtInstant(dataStart);
        while (samplesIterator.hasNext()) {
            Sample sample = samplesIterator.next();
            // Null samples are skipped and do not count toward progress.
            if (sample == null) {
                continue;
            }
            // When the last used row is 1048575, the last row an .xlsx sheet holds, the next
            // sample goes on a new page with its own header.
            if (sheet.getLastRowNum() == 1048575) {
                adjustColumnWidths(headings);
                dataPageIndex++;
                createNextPage(dataPageIndex, fileName);
                createDataTableHeader(fileName, channels);
            }

            long sampleTimestamp = sample.getTimestamp();
            // The first sample after dataEnd ends the sheet. Samples are not checked against
            // dataStart here, since the iterator was asked for that range.
            if (sampleTimestamp > dataEnd) {
                break;
            }
            sampleIndex++;
            advanceRow();

            // Both the logger and the system offset go into the date, the system one taken at the
            // sample's own instant, so the shown time follows the logger's offset.
            systemOffset = TimeUtils.getSystemOffsetFromUTCAtInstant(sampleTimestamp);
            Date cellValue = TimeUtils.getDateForExcelWithOffsets(sampleTimestamp, loggerOffset, systemOffset);
            getNextCell().setCellValue(cellValue);
            getCurrentCell().setCellStyle(dateTimeStyle);

            // Either way, readings are looked up below by each channel's own index.
            Sample sampleWithDerivations = isRawData ?
                    ((RSKDataset) dataSet).calculateVoltageRatios(sample) :
                    ((RSKDataset) dataSet).calculateDerivedSampleValues(sample);

            for (L2RuskinChannel channel : channels) {
                // A skipped channel takes no cell, so columns follow the order of the exported
                // channels.
                if (!FileWriterUtility.exportChannelForCalculatedData(channel, isRawData)) {
                    continue;
                }

                Cell c = getNextCell();
                double v = sampleWithDerivations.getReading(channel.getIndex());
                // NaN or infinite readings still use up a cell but leave it blank, keeping later
                // columns under their headings.
                if (Double.isFinite(v)) {
                    c.setCellValue(v);
                }
            }

            // sampleIndex counts only written rows. Each step closes and restarts the helper's
            // timing window and estimates the time for the 100 - progress steps still to come.
            if (sampleIndex % sendMessageSample == 0) { //Send an update about every 1% of the samples
                progressHelper.setEndTimeAndUpdate();
                progressHelper.setStartTime();
                xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                xlsxFileData.fireIOProgress(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING,
                    progressHelper.getTimeEstimate(100 - progress));
                progress++;
            }
        }
        adjustColumnWidths(headings);
        LOG.debug(String.format("Creating %s took %dms.", fileName, (System.currentTimeMillis() - t)));

        return progress;
    }

    /**
     * The header bar is as wide as the heading list, which is built from the same channels and
     * mode as the rows.
     */
    public void createDataTableHeader(String fileName, List<L2RuskinChannel> channels) {
        List<String> headings = FileWriterUtility.createDataTableHeader(isRawData, channels);
        insertHeaderBar(fileName, headings.size());
        insertHeaderCells(headings.toArray(new String[headings.size()]));
    }

}
