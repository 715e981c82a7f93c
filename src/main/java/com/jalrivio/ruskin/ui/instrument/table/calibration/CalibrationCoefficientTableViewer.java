/*
 * Binds one channel's calibration coefficients to the coefficient table and routes edits back
 * through a cell modifier. The constructor wires the cell editors, the modifier, the column
 * property names and the content and label providers. update rebuilds the rows from the channel
 * and the current session, then hands both to the modifier. It also hides the table when there are
 * no rows and highlights k-factor rows when the selected k-factor is unrecognised. setSession must
 * be called before update for the session to affect rows and edits.
 */
package com.jalrivio.ruskin.ui.instrument.table.calibration;

import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.editors.calibration.CalibrationTableItem;
import com.jalrivio.ruskin.ui.editors.calibration.CalibrationTableItemFactory;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class CalibrationCoefficientTableViewer extends RBRTableViewer {
    protected CalibrationCoefficientCellModifier cellModifier;
    private SensorCalibrationSession session;

    public CalibrationCoefficientTableViewer(Table table, InstrumentUpdateListener... updateListeners) {
        super(table);
        cellModifier = new CalibrationCoefficientCellModifier(updateListeners);
        setCellEditors();
        setCellModifier(cellModifier);
        // Property names are listed in column order; the modifier allows editing only where the
        // property equals the value column's name.
        setColumnProperties(new String[] { Messages.CalibrationCoefficentPage_TABEL_COLUMN_LABEL,
                Messages.CalibrationCoefficentPage_TABEL_COLUMN_VALUE });
        setContentProvider(new TableContentProvider());
        setLabelProvider(new CalibrationCoefficientLabelProvider());
    }

    /**
     * Only the providers are disposed here; the table widget is left alone.
     */
    public void dispose() {
        Optional.ofNullable(getLabelProvider()).ifPresent(IBaseLabelProvider::dispose);
        Optional.ofNullable(getContentProvider()).ifPresent(IContentProvider::dispose);
    }

    public void setSession(SensorCalibrationSession session) {
        this.session = session;
    }

    public void update(L2RuskinChannel channel) {
        if (channel == null) {
            return;
        }

        List<CalibrationTableItem> items = CalibrationTableItemFactory.from(channel, session);

        // Hiding alone would leave an empty gap, so exclude also lets the layout reclaim the
        // space. The cast requires the table's layout data to be a GridData.
        getTable().setVisible(!items.isEmpty());
        ((GridData) getTable().getLayoutData()).exclude = items.isEmpty();
        setInput(items.toArray(CalibrationTableItem[]::new));

        // The modifier is repointed on every update, so edits made after switching channels target
        // the newly shown channel.
        cellModifier.setChannel(channel);
        cellModifier.setSession(session);
        // This runs after setInput so the table items to recolour already exist. The channel must
        // return a non-null k-factor.
        checkKFactorUnrecognized(channel.getSelectedKFactor());
        refresh();
    }

    protected void checkKFactorUnrecognized(KFactor factor) {
        if (!factor.isUnrecognized()) {
            return;
        }

        for (TableItem item : getTable().getItems()) {
            CalibrationTableItem calibration = (CalibrationTableItem) item.getData();
            // A null background resets every other row, so only k-factor rows stay orange.
            item.setBackground(calibration.isKfactor() ? Colours.ORANGE : null);
        }
    }

    protected void setCellEditors() {
        // The array is sized from the table's current column count, so the columns must exist
        // before this viewer is constructed.
        CellEditor[] editors = new CellEditor[getTable().getColumnCount()];
        // Every column shares one editor instance.
        Arrays.fill(editors, new CoefficientTableCellEditor(this));
        setCellEditors(editors);
    }
}
