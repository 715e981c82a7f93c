/*
 * Adds the value column to the table, preceded by a "Paros" column when the channel is an ASN BPR
 * channel. setChannel must run before updateColumns for the choice to reflect the current channel.
 */
package com.jalrivio.ruskin.ui.gen4.asn.calibration;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.table.calibration.CalibrationCoefficientTable;

import org.eclipse.swt.widgets.Composite;

public class AsnCalibrationCoefficientTable extends CalibrationCoefficientTable {

    private static final String PAROS_COEFFICIENT_COLUMN = "Paros";

    private L2RuskinChannel channel = null;

    public AsnCalibrationCoefficientTable(Composite parent) {
        super(parent);
    }

    public void setChannel(L2RuskinChannel channel) {
        this.channel = channel;
    }

    /**
     * Only adds columns. The caller removes the old ones first, and the composite keeps column 0
     * when doing so. A BPR channel gives three columns in all, others two.
     */
    protected void updateColumns() {
        if (channel != null && channel.isAsnBprChannel()) {
            addColumn(PAROS_COEFFICIENT_COLUMN, 70);
        }

        addColumn(Messages.CalibrationCoefficentPage_TABEL_COLUMN_VALUE, 160);
    }
}
