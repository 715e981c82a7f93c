/*
 * Supplies the text for each cell of the coefficient table. The layout depends on the channel
 * passed to setChannel. For an ASN BPR pressure or temperature channel, rows show the label, the
 * Paros coefficient name, then the formatted value. For any other channel, or before setChannel is
 * called, rows show the label and the value only. getColumnText picks the layout per row from
 * whether a Paros name (possibly empty) was found.
 */
package com.jalrivio.ruskin.ui.gen4.asn.calibration;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.editors.calibration.CalibrationTableItem;
import com.jalrivio.ruskin.ui.editors.logger3.L2FreqDerivedChannelCalibrationPage;
import com.jalrivio.ruskin.ui.instrument.table.calibration.CalibrationCoefficientLabelProvider;

import java.util.Arrays;

public class AsnCalibrationCoefficientLabelProvider extends CalibrationCoefficientLabelProvider {

    /**
     * Set by setChannel. While it is null, every row uses the two-column layout.
     */
    private L2RuskinChannel channel = null;

    @Override
    public String getColumnText(Object element, int columnIndex) {
        // Rows that are not CalibrationTableItem show blank text in every column.
        if (!(element instanceof CalibrationTableItem item)) {
            return "";
        }
        // A null result selects the two-column layout. An empty string is not null, so it still
        // selects the Paros layout, with an empty Paros cell.
        var parosCoefficient = getParosCoefficient(item);
        return (parosCoefficient == null) ? getDefaultChannelText(columnIndex, item) :
            getParosChannelText(columnIndex, item, parosCoefficient);
    }

    private String getDefaultChannelText(int columnIndex, CalibrationTableItem item) {
        return switch (columnIndex) {
            case 0 -> item.getLabel();
            case 1 -> L2CalibrationUtil.formatForTableEntry(item.getCoefficient());
            // A column past the layout shows the invalid-column label and its index. For example,
            // index 2 here gives the label followed by " 2".
            default -> String.format("%s %d",
                Messages.CalibrationCoefficentPage_COLUMN_LABEL_INVALID, columnIndex);
        };
    }

    private String getParosChannelText(int columnIndex, CalibrationTableItem item, String parosCoefficient) {
        return switch (columnIndex) {
            case 0 -> item.getLabel();
            case 1 -> parosCoefficient;
            case 2 -> L2CalibrationUtil.formatForTableEntry(item.getCoefficient());
            default -> String.format("%s %d",
                Messages.CalibrationCoefficentPage_COLUMN_LABEL_INVALID, columnIndex);
        };
    }

    /**
     * The temperature lookup runs first; the pressure lookup runs only when it returns null. The
     * null check above is what lets both lookups call channel methods.
     */
    private String getParosCoefficient(CalibrationTableItem item) {
        if (channel == null) {
            return null;
        }
        var coefficient = getParosTemperatureCoefficient(item);
        return (coefficient == null) ? getParosPressureCoefficient(item) : coefficient;
    }

    private String getParosPressureCoefficient(CalibrationTableItem item ) {
        if (!channel.isAsnBprPressureChannel() && !channel.isAsnBprBaroPressureChannel()) {
            return null;
        }
        // Finds the first pressure entry whose RBR type equals the row label and shows that
        // entry's type. A label matching none gives "", not null, so the row keeps the Paros
        // layout.
        return Arrays.stream(L2FreqDerivedChannelCalibrationPage.PressureCoefficientInfo.values())
            .filter(c -> c.getRBRType().equals(item.getLabel()))
            .findFirst()
            .map(c -> c.getType())
            .orElse("");
    }

    private String getParosTemperatureCoefficient(CalibrationTableItem item ) {
        if (!channel.isAsnBprTemperatureChannel() && !channel.isAsnBprBaroTemperatureChannel()) {
            return null;
        }
        // Same matching as the pressure lookup, over the temperature entries.
        return Arrays.stream(L2FreqDerivedChannelCalibrationPage.TemperatureCoefficientInfo.values())
            .filter(c -> c.getRBRType().equals(item.getLabel()))
            .findFirst()
            .map(c -> c.getType())
            .orElse("");
    }

    /**
     * Called by the viewer's update before it sets new input, so the new rows are labelled for the
     * new channel.
     */
    void setChannel(L2RuskinChannel channel) {
        this.channel = channel;
    }
}
