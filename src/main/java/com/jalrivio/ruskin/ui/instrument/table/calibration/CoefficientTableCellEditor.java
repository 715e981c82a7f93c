/*
 * Text editor for coefficient cells that limits typing to the numeric kind of the selected row's
 * coefficient. Each time a value is loaded, it drops the previous verify listener, sets the text,
 * then attaches a Double, Float or Integer listener. A row that is not selected, holds a null
 * coefficient or holds another number type gets no filter.
 */
package com.jalrivio.ruskin.ui.instrument.table.calibration;

import com.jalrivio.ruskin.ui.editors.calibration.CalibrationTableItem;
import com.jalrivio.ruskin.ui.listeners.DoubleValueListener;
import com.jalrivio.ruskin.ui.listeners.FloatValueListener;
import com.jalrivio.ruskin.ui.listeners.IntegerValueListener;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class CoefficientTableCellEditor extends TextCellEditor {
    private final TableViewer viewer;

    /**
     * The listener currently attached to the text control, or null; it is kept so the next load
     * can remove it.
     */
    private VerifyListener verifyListener;

    CoefficientTableCellEditor(TableViewer viewer) {
        super(viewer.getTable());
        this.viewer = viewer;
    }

    @Override
    protected void doSetValue(Object value) {
        // The previous row's filter comes off before the text is set and the new one goes on after,
        // so loading the existing value isn't blocked by the previous row's filter.
        removeExistingVerifyListener((Text) getControl());
        super.doSetValue(value);
        updateVerifyListener();
    }

    /**
     * The row comes from the viewer's selection, not from the loaded value. Non-structured
     * selections and elements that are not calibration rows yield null.
     */
    private CalibrationTableItem getSelectedCalibrationItem() {
        if (!(viewer.getSelection() instanceof IStructuredSelection)) {
            return null;
        }
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        Object element = selection.getFirstElement();
        if (element instanceof CalibrationTableItem) {
            return ((CalibrationTableItem) element);
        }
        return null;
    }

    private void removeExistingVerifyListener(Text textControl) {
        if (verifyListener != null) {
            textControl.removeVerifyListener(verifyListener);
            verifyListener = null;
        }
    }

    private void updateVerifyListener() {
        Text textControl = (Text) getControl();

        // This also runs when doSetValue has already removed the listener, so calling the method
        // alone never stacks two filters.
        removeExistingVerifyListener(textControl);

        CalibrationTableItem item = getSelectedCalibrationItem();
        if (item == null) {
            return;
        }

        Number coefficient = item.getCoefficient();
        if (coefficient == null) {
            return;
        } else if (coefficient instanceof Double) {
            verifyListener = new DoubleValueListener();
        } else if (coefficient instanceof Float) {
            verifyListener = new FloatValueListener();
        } else if (coefficient instanceof Integer) {
            verifyListener = new IntegerValueListener();
        } else {
            return;
        }
        textControl.addVerifyListener(verifyListener);
    }
}
