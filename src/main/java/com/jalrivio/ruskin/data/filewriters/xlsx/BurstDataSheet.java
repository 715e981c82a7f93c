/*
 * Writes the "Bursts" sheet only when the dataset samples in wave mode. Each wave event marks the
 * start of a burst, whose pressure samples and wave values are fetched up to the next event and
 * written one row per sample, with the logger's offset applied to the time. Rows go through the
 * inherited advanceRow and getNextCell cursor, so each row's cells are filled in column order. A
 * burst that would run past a sheet's last row starts a fresh page with its own header.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.List;

import org.apache.log4j.Logger;

public class BurstDataSheet extends CreateWorkbook implements IExportEntity {

    private static final Logger LOG = Logger.getLogger(BurstDataSheet.class);

    private static final String BURST_SHEET_NAME = "Bursts";
    private IDataset dataSet;
    private long dataStart;
    private long dataEnd;
    private XLSXFileDataWriter xlsxFileData;

    public BurstDataSheet(long dataStart, long dataEnd, CreateWorkbook workbook, XLSXFileDataWriter xlsxFileData) {
        super(workbook);
        this.dataSet = xlsxFileData.getDataset();
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.xlsxFileData = xlsxFileData;
    }

    @Override
    public void create(int datasetId) {
        try {
            xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_BURSTS);

            // The progress event above goes out even when the dataset is not in wave mode, but no
            // sheet is made then. The dataset must be an RSKDataset, or the cast fails.
            if (!((RSKDataset) dataSet).getSamplingMode().equals(SamplingMode.WAVE)) {
                return;
            }

            long t = System.currentTimeMillis();
            createSheet(BURST_SHEET_NAME);
            createBurstHeader();

            List<IL2Event> bstEvents = ((RSKDataset) dataSet).retrieveAllWaveEvents();
            int pressureChannelIndex = getPressureChannelIndex();
            String[] headings = {"Time", "Burst", "Pressure", "Wave"};  // used for column autosize

            // Send about 100 progress messages over all bursts
            int sendMessageSample = bstEvents.size() > 100 ? bstEvents.size() / 100 : 1;

            int burstPage = 1;
            double offset = xlsxFileData.getOffset();
            // The logger's offset as a zone offset in milliseconds, passed with every sample time
            // to the date conversion.
            long utcTime = TimeUtils.offsetToZoneOffset(offset).getTotalSeconds() * 1000l;
            for (int i = 0; i < bstEvents.size(); i++) {
                long burstStart = bstEvents.get(i).getTime();
                // A burst ends 1 ms before the next event so neighbouring spans share no time,
                // e.g. events at 1000 and 5000 give 1000 to 4999. The last event has no successor
                // and uses the bursting interval instead.
                long burstEnd = bstEvents.size() > i + 1 ? bstEvents.get(i + 1).getTime() - 1 : burstStart + ((RSKDataset) dataSet).getBurstingInterval();
                L2Burst burst = ((RSKDataset) dataSet).retrieveBurstForTimeRange(bstEvents.get(i).getScheduleId(), pressureChannelIndex, burstStart, burstEnd);

                // 1048575 is the last zero-based row of an .xlsx sheet. A whole burst moves to a
                // new page if it would reach it, so no burst is split: with the last row at
                // 1,048,000 and 600 samples, 1,048,600 passes the limit. Column widths are fitted
                // before the page is left.
                if (sheet.getLastRowNum() + burst.getNumberOfSamples() >= 1048575) {
                    adjustColumnWidths(headings);
                    burstPage++;
                    createNextPage(burstPage, BURST_SHEET_NAME);
                    createBurstHeader();
                }

                if (i % sendMessageSample == 0) {
                    xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                }

                // Bursts outside the export range are fetched but not written. The Burst column
                // holds i + 1, the position among all wave events, so the written numbers need not
                // start at 1.
                if (burst.getTime() >= dataStart && burst.getTime() <= dataEnd) {
                    double waveData[] = burst.getWaveData();
                    int sampleNumber = 0;
                    for (L2BurstSample burstSample : burst.getData()) {
                        advanceRow();
                        getNextCell().setCellValue(TimeUtils.getDateForExcelWithZoneOffset(burstSample.getTime(), utcTime));
                        getCurrentCell().setCellStyle(dateTimeStyle);
                        getNextCell().setCellValue(i + 1);
                        getNextCell().setCellValue(burstSample.getMeasuredValue());
                        // A wave array shorter than the burst leaves NaN for the remaining
                        // samples.
                        getNextCell().setCellValue(sampleNumber >= waveData.length ? Double.NaN : waveData[sampleNumber]);
                        sampleNumber++;
                    }

                }
            }

            adjustColumnWidths(headings);
            LOG.debug("Creating Bursts took " + (System.currentTimeMillis() - t) + "ms.");
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
            // A cancellation or other unchecked error passes on as it is.
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
        }
    }

    private void createBurstHeader() {
        insertHeaderBar(BURST_SHEET_NAME, 4);
        insertHeaderCells("Time","Burst","Pressure","Wave");
    }

    /**
     * Returns the position of the first pressure type among the engineering types, e.g. 2 for
     * temperature, conductivity, pressure. With no pressure type it returns the number of types,
     * one past the last.
     */
    private int getPressureChannelIndex() {
        int pressureChannelIndex = 0;
        for (IChannelType t : dataSet.getEngineeringTypes()) {
            if (t.isPressureChannel()) {
                break;
            }
            pressureChannelIndex++;
        }
        return pressureChannelIndex;
    }
}
