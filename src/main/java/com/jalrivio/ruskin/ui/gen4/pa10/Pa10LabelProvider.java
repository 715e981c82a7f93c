/*
 * Turns a validation result into the text for each of the ten columns Pa10DataTable defines,
 * formatting every number with the same table-entry helper.
 */
package com.jalrivio.ruskin.ui.gen4.pa10;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.ui.table.provider.BaseLabelProvider;

public class Pa10LabelProvider extends BaseLabelProvider
{
    @Override
    public String getColumnText(final Object element, final int columnIndex)
    {
        // Any other element gets an empty string in every column rather than an error.
        if (!(element instanceof Pa10PressureCalibrationValidationData)) return "";

        final Pa10PressureCalibrationValidationData item = (Pa10PressureCalibrationValidationData) element;
        final String text;

        switch (columnIndex)
        {
            case 0:
                text = L2CalibrationUtil.formatForTableEntry(item.getAtmosphereData().getSensorPressure());
                break;
            case 1:
                text = L2CalibrationUtil.formatForTableEntry(item.getPipeOffData().getSensorPressure());
                break;
            case 2:
                text = L2CalibrationUtil.formatForTableEntry(item.getFullScaleData().getSensorPressure());
                break;
            case 3:
                text = L2CalibrationUtil.formatForTableEntry(item.getAtmosphereReferencePressure());
                break;
            case 4:
                text = L2CalibrationUtil.formatForTableEntry(item.getFullScaleReferencePressure());
                break;
            case 5:
                text = L2CalibrationUtil.formatForTableEntry(item.getCorrectionOffset());
                break;
            case 6:
                text = L2CalibrationUtil.formatForTableEntry(item.getHead());
                break;
            case 7:
                // The only computed column: the full-scale reference plus head, e.g. 100.0 + 2.5
                // gives 102.5 before formatting.
                text = L2CalibrationUtil.formatForTableEntry(item.getFullScaleReferencePressure() + item.getHead());
                break;
            case 8:
                text = L2CalibrationUtil.formatForTableEntry(item.getFullScaleCorrected());
                break;
            case 9:
                text = L2CalibrationUtil.formatForTableEntry(item.getFullScaleCorrectedError());
                break;
            default:
                // An index beyond 9 means the table has more columns than this switch handles.
                throw new IllegalArgumentException("Unexpected value: " + columnIndex);
        }

        return text;
    }
}
