package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

/**
 * Inserts the channels from the dataset in the Meta data sheet of the Excel spreadsheet.
 */
public class MetaDataChannelsSection implements ISection
{
    private static final String CHANNEL_SECTION = "Channels";

    /* Table headers */
    private static final String CALIBRATION_DATE_HEADER = "Calibration date";
    private static final String INDEX_HEADER = "Index";
    private static final String LABEL_HEADER = "Label";
    private static final String NAME_HEADER = "Name";
    private static final String RANGING_MODE_HEADER = "Ranging mode";
    private static final String UNIT_HEADER = "Units";

    private IDataset dataSet;
    private CreateWorkbook workbook;

    /**
     * Constructs the Meta data channels section.
     *
     * @param dataSet - the dataset which is being exported
     * @param workbook - the base workbook instance
     */
    public MetaDataChannelsSection(IDataset dataSet, CreateWorkbook workbook)
    {
        this.dataSet = dataSet;
        this.workbook = workbook;
    }

    @Override
    public void create()
    {
        String[] header;

        // The header bar width must match the column count: 6 with Label, 5 without.
        if (dataSet.hasMultiScheduleSchema())
        {
            workbook.insertHeaderBar(CHANNEL_SECTION, 6);
            header = new String[] { INDEX_HEADER, LABEL_HEADER, NAME_HEADER, UNIT_HEADER, RANGING_MODE_HEADER,
                    CALIBRATION_DATE_HEADER };
        }
        else
        {
            workbook.insertHeaderBar(CHANNEL_SECTION, 5);
            header = new String[] { INDEX_HEADER, NAME_HEADER, UNIT_HEADER, RANGING_MODE_HEADER,
                    CALIBRATION_DATE_HEADER };
        }
        workbook.insertHeaderCells(header);

        // This is a 1-based running number over exported channels only, not the channel's own
        // index.
        int channelIndex = 1;

        for (L2RuskinChannel channel : ((RSKDataset) dataSet).getChannels())
        {
            if (!exportChannel(channel)) continue;

            workbook.advanceRow();

            workbook.getNextCell().setCellValue(channelIndex);

            if (dataSet.hasMultiScheduleSchema())
            {
                workbook.getNextCell()
                    .setCellValue(StringUtilities.isNullOrEmpty(channel.getLabel())
                        ? Channel.get(channel.getTypeKey()).getLabel() + "_00"
                        : channel.getLabel());
            }
            workbook.getNextCell().setCellValue(channel.getName());
            workbook.getNextCell().setCellValue(channel.getUnits());
            workbook.getNextCell().setCellValue(channel.getRangingMode().getName());

            addCalibrationTimeToChannelTable(channel.getCalibration());

            channelIndex++;
        }
    }

    /**
     * Creates a new date time cell with the specified time that the channels were originally calibrated.
     *
     * @param cal - the calibration details of the channel
     */
    private void addCalibrationTimeToChannelTable(IL2Calibration cal)
    {
        // Check if calibration exists
        if (cal == null || (!cal.hasC() && !cal.hasX())) return;

        // An offset of 0 is used here, unlike the data sheets, which use the export offset.
        workbook.getNextCell().setCellValue(TimeUtils.getDateForExcel(cal.getCalibrationTime(), 0));
        workbook.getCurrentCell().setCellStyle(workbook.dateTimeStyle);
    }

    /**
     * Grabs the channels from the RSKDataset which should be exported.
     *
     * @param channel - the RSK channel
     * @return whether a channel should be added to the RSKDataset
     */
    private boolean exportChannel(L2RuskinChannel channel)
    {
        if (channel.isWaveChannel() || !((RSKDataset) dataSet).exportChannel(channel)) return false;
        return true;
    }
}
