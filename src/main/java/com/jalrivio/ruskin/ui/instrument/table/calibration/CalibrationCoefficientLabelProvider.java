/*
 * Supplies the text for the coefficient table: column 0 shows the row's label and column 1 its
 * coefficient formatted for table display. Elements that are not calibration rows show empty text.
 * Any other column index shows a localized invalid-column marker followed by that index.
 */
package com.jalrivio.ruskin.ui.instrument.table.calibration;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.editors.calibration.CalibrationTableItem;
import com.jalrivio.ruskin.ui.table.provider.BaseLabelProvider;

/**
 * The label provider for the calibration coefficient page.
 */
public class CalibrationCoefficientLabelProvider extends BaseLabelProvider {

    @Override
    public String getColumnText(Object element, int columnIndex) {
        if (!(element instanceof CalibrationTableItem)) {
            return "";
        }

        CalibrationTableItem item = (CalibrationTableItem) element;
        switch (columnIndex) {
        case 0:
            return item.getLabel();
        case 1:
            return L2CalibrationUtil.formatForTableEntry(item.getCoefficient());
        default:
            return String.format("%s %d", Messages.CalibrationCoefficentPage_COLUMN_LABEL_INVALID, columnIndex);
        }
    }
}
