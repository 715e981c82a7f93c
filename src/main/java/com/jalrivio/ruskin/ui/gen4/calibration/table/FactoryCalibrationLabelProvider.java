/*
 * Supplies the two cell texts for each factory calibration row in a table. Column 0 shows the
 * calibration's name, column 1 its calibration date formatted in UTC, and every other column is
 * empty.
 */
package com.jalrivio.ruskin.ui.gen4.calibration.table;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.ui.table.provider.BaseLabelProvider;

class FactoryCalibrationLabelProvider extends BaseLabelProvider
{

    @Override
    public String getColumnText(final Object element, final int columnIndex)
    {
        // Rows that are not calibrations, including null, render blank rather than failing the
        // cast.
        if (!(element instanceof SFCalibration))
        {
            return "";
        }

        final SFCalibration calibration = (SFCalibration) element;
        String text = "";

        // Column indexes must match the order of the "ID" and "Time" columns that the calibration
        // table adds.
        switch (columnIndex)
        {
            case 0:
                text = calibration.getName();
                break;
            case 1:
                text = TimeUtils.formatInstantForUTC(calibration.getCalibrationDate());
                break;
        }

        return text;
    }
}
