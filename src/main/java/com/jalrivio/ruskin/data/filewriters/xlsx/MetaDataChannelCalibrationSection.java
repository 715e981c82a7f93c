package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

/**
 * Write the calibrations of each of the channels to the Meta data sheet.
 */
public class MetaDataChannelCalibrationSection implements ISection
{
    private static final String CALIBRATION_SECTION = "Calibrations";

    /* Table headers */
    private static final String CHANNEL_HEADER = "Channel";
    private static final String PREFIX_HEADER = "Prefix";
    private static final String VALUE_HEADER = "Value";

    private IDataset dataSet;
    private CreateWorkbook workbook;

    /**
     * Constructs a new MetaDataChannelCalibrationSection object
     *
     * @param dataSet - the current dataset
     *
     * @param workbook - the workbook to which the calibrations should be added
     */
    public MetaDataChannelCalibrationSection(IDataset dataSet, CreateWorkbook workbook)
    {
        this.dataSet = dataSet;
        this.workbook = workbook;
    }

    @Override
    public void create()
    {
        // The section, header included, is skipped only when no channel has a calibration; the
        // check covers unexported channels too.
        if (!hasValidCalibrations()) return; // Check if channels have calibrations

        workbook.insertHeaderBar(CALIBRATION_SECTION, 3);
        workbook.insertHeaderCells(CHANNEL_HEADER, PREFIX_HEADER, VALUE_HEADER);

        for (L2RuskinChannel channelIndex : ((RSKDataset) dataSet).getChannels())
        {
            // Wave channels and channels the dataset does not export are left out.
            if (!exportChannel(channelIndex)) continue;

            addCalibrationCoefficients(channelIndex.getCalibration());
        }
    }

    /**
     * Any calibration coefficients populated are added to the workbook instance.
     *
     * @param cal - the calibration of the channel
     */
    private void addCalibrationCoefficients(IL2Calibration cal)
    {
        // Check if calibration exists
        if (cal == null) return;

        /* Add Core Coefficients */
        int index = 0;
        for (double coefficients : cal.getCoreCoefficients())
        {
            workbook.advanceRow();
            workbook.getNextCell().setCellValue(cal.getChannelIndex());
            // Labels count from zero within each group: C0, C1, ... for core and X0, X1, ... for
            // correction coefficients.
            workbook.getNextCell().setCellValue("C" + index++);
            workbook.getNextCell().setCellValue(coefficients);
        }

        /* Add Correction Coefficients */
        index = 0;
        for (double coefficients : cal.getCorrectionCoefficients())
        {
            workbook.advanceRow();
            workbook.getNextCell().setCellValue(cal.getChannelIndex());
            workbook.getNextCell().setCellValue("X" + index++);
            workbook.getNextCell().setCellValue(coefficients);
        }
    }

    /**
     * Grabs the channels from the RSKDataset which should be exported.
     *
     * @param channel - channel to export
     * @return whether a channel should be exported
     */
    private boolean exportChannel(L2RuskinChannel channel)
    {
        if (channel.isWaveChannel() || !((RSKDataset) dataSet).exportChannel(channel)) return false;
        return true;
    }

    private boolean hasValidCalibrations()
    {
        return ((RSKDataset) dataSet).getChannels().stream().anyMatch(p -> p.getCalibration() != null);
    }
}
