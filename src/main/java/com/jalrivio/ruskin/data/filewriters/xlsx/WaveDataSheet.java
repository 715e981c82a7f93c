/*
 * Writes a "Wave" worksheet into a shared workbook with one row per burst, for datasets sampled in
 * wave mode. create checks the sampling mode and writes a header. It finds which engineering
 * channel holds pressure, then walks the wave events in order. For each event it derives a time
 * range, fetches the burst summary and writes the time, a burst number and the wave and depth
 * statistics. The sheet, row and cell cursor come from CreateWorkbook, so rows must be advanced
 * before cells are written. Headings and cell values both come from getWaveSectionChannelList,
 * which keeps columns and values in the same order.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class WaveDataSheet extends CreateWorkbook implements IExportEntity {

    private static final Logger LOG = Logger.getLogger(WaveDataSheet.class);

    private static final String WAVE_SHEET_NAME = "Wave";

    private long dataStart;

    private long dataEnd;

    private IDataset dataSet;

    private XLSXFileDataWriter xlsxFileData;

    /**
     * The dataset comes from the writer, and dataStart and dataEnd bound the burst times that are
     * kept, both ends inclusive.
     */
    public WaveDataSheet(long dataStart, long dataEnd, CreateWorkbook workbook, XLSXFileDataWriter xlsxFileData) {
        super(workbook);
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.dataSet = xlsxFileData.getDataset();
        this.xlsxFileData = xlsxFileData;
    }

    /**
     * Writes the wave sheet, one row per burst, continuing on further
     * pages when a sheet is full.
     */
    @Override
    public void create(final int datasetId) {

        // Fires before the mode check, so the wave-writing stage is reported even when no sheet is
        // made.
        xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_WAVES);

        // if Schedule was not wave mode, return
        if (!((RSKDataset) dataSet).getSamplingMode().equals(SamplingMode.WAVE)) {
            return;
        }

        // Page numbering starts at 1, so the first overflow sheet is created with index 2.
        int wavePageIndex = 1;

        long start = System.currentTimeMillis();

        createSheet(WAVE_SHEET_NAME);

        List<String> headingsList = getWaveSectionHeadings();
        String[] headings = headingsList.toArray(new String[]{});

        createWaveHeader();

        List<IL2Event> bstEvents = ((RSKDataset) dataSet).retrieveAllWaveEvents();

        // Counts the engineering types before the first pressure channel: for types [temperature,
        // conductivity, pressure] it ends at 2. With no pressure channel it ends at the number of
        // types.
        Integer pressureChannelIndex = 0;

        for (IChannelType type : dataSet.getEngineeringTypes()) {
            if (type.isPressureChannel()) {
                break;
            }
            pressureChannelIndex++;
        }

        // Limits progress events to about 100: 250 events give 2, so every second burst reports.
        // With 100 or fewer events it gives 1, which also keeps the modulo below from dividing by
        // zero.
        int sendMessageSample = (bstEvents.size() > 100) ? bstEvents.size() / 100 : 1;

        double offset = xlsxFileData.getOffset();

        // Converts the export time offset to milliseconds for adding to burst timestamps when
        // building Excel dates.
        long zoneOffset = TimeUtils.offsetToZoneOffset(offset).getTotalSeconds() * 1000L;

        for (int i = 0; i < bstEvents.size(); i++) {

            // Check if current sheet is full (Excel limits sheets to 1048576 rows)
            if (sheet.getLastRowNum() == (1024 * 1024) - 1) {
                // Sheet full, so resize columns and create a new sheet
                adjustColumnWidths(headings);

                // The current sheet's widths are set before moving on, and the new page then gets
                // its own header row.
                wavePageIndex++;

                createNextPage(wavePageIndex, WAVE_SHEET_NAME);

                createWaveHeader();
            }

            if ((i % sendMessageSample) == 0) {
                xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
            }

            long burstStart = bstEvents.get(i).getTime();

            // A burst runs until 1 ms before the next event, so events at 1000 and 5000 give the
            // range 1000 to 4999. The last event has no successor, so its range ends one bursting
            // interval after it starts.
            long burstEnd = (bstEvents.size() > i + 1) ? bstEvents.get(i + 1).getTime() - 1 : burstStart + ((RSKDataset) dataSet).getBurstingInterval();

            L2Burst burst = ((RSKDataset) dataSet).retrieveBurstForTimeRange(bstEvents.get(i).getScheduleId(), pressureChannelIndex, burstStart, burstEnd);
            // The filter tests the burst's own time, not the event time. Because skipped bursts
            // still use up their index i, the Burst column keeps the original 1-based event
            // numbers, with gaps.
            if (burst.getTime() < dataStart || burst.getTime() > dataEnd) {
                continue;
            }

            // Moves the cursor to a fresh row, so the following getNextCell calls fill that row
            // from its first column.
            advanceRow();

            getNextCell().setCellValue(TimeUtils.getDateForExcelWithZoneOffset(burst.getTime(), zoneOffset));
            getCurrentCell().setCellStyle(dateTimeStyle);

            //add burst number counter
            getNextCell().setCellValue(i + 1);

            // Walks the same channel list that built the headings, so each value lands under its
            // heading in enum order.
            for (L2ChannelKeyEnum channel : getWaveSectionChannelList()) {
                switch (channel) {
                    case DEPTH:
                        getNextCell().setCellValue(burst.getMeanDepth());
                        break;
                    case SIGNIFICANT_WAVE_HEIGHT:
                        getNextCell().setCellValue(burst.getSigHeight());
                        break;
                    case SIGNIFICANT_WAVE_PERIOD:
                        getNextCell().setCellValue(burst.getSigPeriod());
                        break;
                    case ONETENTH_WAVE_HEIGHT:
                        getNextCell().setCellValue(burst.getTenthHeight());
                        break;
                    case ONETENTH_WAVE_PERIOD:
                        getNextCell().setCellValue(burst.getTenthPeriod());
                        break;
                    case MAX_WAVE_HEIGHT:
                        getNextCell().setCellValue(burst.getMaxHeight());
                        break;
                    case MAX_WAVE_PERIOD:
                        getNextCell().setCellValue(burst.getMaxPeriod());
                        break;
                    case AVG_WAVE_HEIGHT:
                        getNextCell().setCellValue(burst.getAvgHeight());
                        break;
                    case AVG_WAVE_PERIOD:
                        getNextCell().setCellValue(burst.getAvgPeriod());
                        break;
                    case WAVE_ENERGY:
                        getNextCell().setCellValue(burst.getEnergy());
                        break;
                    default:
                        break;
                }
            }

            for (int z = 3; z < row.getPhysicalNumberOfCells(); z++) {
                getCell(z).setCellStyle(formatDoubleTo4DecimalPlaces);
            }
        }

        // Sizes the columns of the last page, which the full-sheet branch never reaches.
        adjustColumnWidths(headings);

        LOG.debug("Creating Wave took " + (System.currentTimeMillis() - start) + "ms.");
    }

    private void createWaveHeader() {

        List<String> headings = getWaveSectionHeadings();

        // The header bar spans one column per heading, including Time and Burst.
        insertHeaderBar(WAVE_SHEET_NAME, headings.size());
        insertHeaderCells(headings.toArray(new String[headings.size()]));
    }

    /**
     * Keeps every enum value whose type is a wave or depth channel, in declaration order, building
     * a fresh list on each call.
     */
    private List<L2ChannelKeyEnum> getWaveSectionChannelList() {
        ArrayList<L2ChannelKeyEnum> channelList = new ArrayList<>();

        for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
            final L2ChannelType type = new L2ChannelType(channel);
            if (type.isWaveChannel() || type.isDepthChannel()) {
                channelList.add(channel);
            }
        }

        return channelList;
    }


    /**
     * Builds the heading row: "Time" and "Burst" first, then the calibration name of each channel
     * from getWaveSectionChannelList.
     */
    private List<String> getWaveSectionHeadings() {

        List<String> headings = new ArrayList(Arrays.asList("Time", "Burst"));

        for (L2ChannelKeyEnum channel : getWaveSectionChannelList()) {
            final L2ChannelType type = new L2ChannelType(channel);
            if (!type.isWaveChannel() && !type.isDepthChannel()) {
                continue;
            }
            headings.add(channel.getCalibrationName());
        }
        return headings;
    }

}
