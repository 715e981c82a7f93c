/*
 * JFace viewer over the ASN coefficient table that labels rows with
 * AsnCalibrationCoefficientLabelProvider. One constructor defers editing setup to the parent. The
 * other takes a channel, builds its own cell modifier and sets two or three column properties,
 * depending on whether the channel is BPR. After the table's columns are rebuilt, updateColumns
 * must run before update, so the editors and properties match the new column count.
 */
package com.jalrivio.ruskin.ui.gen4.asn.calibration;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.editors.calibration.CalibrationTableItem;
import com.jalrivio.ruskin.ui.editors.calibration.CalibrationTableItemFactory;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.instrument.table.calibration.CalibrationCoefficientCellModifier;
import com.jalrivio.ruskin.ui.instrument.table.calibration.CalibrationCoefficientTableViewer;
import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class AsnCalibrationCoefficientTableViewer extends CalibrationCoefficientTableViewer {

    private static final String PAROS_COEFFICIENT_COLUMN = "Paros";
    /**
     * Kept so update can hand it each new channel. It replaces whatever label provider the parent
     * constructor set.
     */
    private AsnCalibrationCoefficientLabelProvider labelProvider;

    public AsnCalibrationCoefficientTableViewer(Table table, InstrumentUpdateListener... updateListeners) {
        super(table, updateListeners);

        labelProvider = new AsnCalibrationCoefficientLabelProvider();
        setLabelProvider(labelProvider);
    }

    public AsnCalibrationCoefficientTableViewer(Table table, L2RuskinChannel channel, 
        InstrumentUpdateListener... updateListeners) {
        // The listeners are not passed up here; they go to the cell modifier built below.
        super(table);

        // Assigns the parent's field, which update later gives the channel.
        cellModifier = new CalibrationCoefficientCellModifier(updateListeners);

        setCellEditors();
        setCellModifier(cellModifier);
        // The channel must be non-null here. The three properties line up with the label
        // provider's label, Paros and value columns.
        if (channel.isAsnBprChannel()) {
            setColumnProperties(new String[] {
                Messages.CalibrationCoefficentPage_TABEL_COLUMN_LABEL, 
                PAROS_COEFFICIENT_COLUMN,
                Messages.CalibrationCoefficentPage_TABEL_COLUMN_VALUE
            });
        } else {
            setColumnProperties(new String[] {
                Messages.CalibrationCoefficentPage_TABEL_COLUMN_LABEL, 
                Messages.CalibrationCoefficentPage_TABEL_COLUMN_VALUE
            });
        }

        setContentProvider(new TableContentProvider());

        labelProvider = new AsnCalibrationCoefficientLabelProvider();
        setLabelProvider(labelProvider);
    }

    /**
     * Fits the cell editors and column properties to the columns rebuilt for a channel, keeping the
     * one cell editor; the properties are the column headers, as the constructor taking a channel
     * sets them.
     */
    public void updateColumns() {
        // Every column shares the first cell editor, so at least one editor must already be set or
        // index 0 throws. For example, three columns give an array of three references to that one
        // editor.
        CellEditor[] editors = new CellEditor[getTable().getColumnCount()];
        Arrays.fill(editors, getCellEditors()[0]);
        setCellEditors(editors);
        // Properties are taken from the column header texts, in column order.
        setColumnProperties(Arrays.stream(getTable().getColumns()).map(TableColumn::getText).toArray(String[]::new));
    }

    @Override
    public void update(L2RuskinChannel channel) {
        // A null channel leaves the viewer showing its previous rows.
        if (channel == null) {
            return;
        }
        labelProvider.setChannel(channel);
        setInput(CalibrationTableItemFactory.from(channel).toArray(CalibrationTableItem[]::new));
        cellModifier.setChannel(channel);
        checkKFactorUnrecognized(channel.getSelectedKFactor());
        refresh();
    }
}
