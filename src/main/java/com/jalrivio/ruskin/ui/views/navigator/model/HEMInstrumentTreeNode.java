/*
 * Shows an instrument as a navigator tree node. The node column shows the model name, and the
 * first property column shows the serial ID. Tooltips give localized labels for those two columns.
 * Equality and hashing follow the wrapped instrument, so a lookup by instrument finds its node.
 * Adapter requests are answered by the instrument when it already has the requested type, and
 * otherwise by the platform adapter manager. Drawing is left to a shared painter.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.painter.MlmInstrumentNodePainter;
import com.jalrivio.ruskin.ui.views.navigator.painter.NodePainter;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredViewer;

public class HEMInstrumentTreeNode extends AbstractTreeNode implements IInstrumentTreeNode, IPropertyChangeListener {

    public HEMInstrumentTreeNode(IInstrument instrument, StructuredViewer viewer) {
        super(instrument, viewer);
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing against a bare instrument lets a search by instrument match this node, using
        // the instrument's own equals.
        if (obj instanceof IInstrument) {
            return obj.equals(getInstrument());
        }
        return super.equals(obj);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> adapter) {
        // If the instrument already implements the requested type it is returned as is; otherwise
        // the platform adapter manager is asked to adapt this node.
        if (adapter.isInstance(getInstrument())) {
            return adapter.cast(getInstrument());
        }
        return (T) Platform.getAdapterManager().getAdapter(this, adapter);
    }

    @Override
    public String getColumnText(int columnIndex) {
        if (columnIndex == NavigatorColumn.NODE.getIndex()) {
            String rtnString = getInstrument().getModel();

            // Simulated instruments get a "sim" prefix so they stand apart from real ones in the
            // tree.
            if (getInstrument().isSimulated()) {
                rtnString = "sim" + rtnString;
            }
            return rtnString;
        } else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
            // Concatenating with an empty string turns the serial ID into text whatever its type.
            return "" + getInstrument().getSerialID();
        } else {
            return super.getColumnText(columnIndex);
        }
    }

    @Override
    public IInstrument getInstrument() {
        return (IInstrument) getOriginalObject();
    }

    @Override
    public String getToolTip(int columnIndex) {
        if (columnIndex == NavigatorColumn.NODE.getIndex()) {
            return Messages.MLMHEMModel;
        } else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
            return Messages.MLMSerialNumber;
        }
        // Columns other than the node and first property columns get an empty tooltip.
        return "";
    }

    @Override
    public int hashCode() {
        // Hashing the instrument keeps hashCode consistent with the instrument-based equals.
        return getInstrument().hashCode();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {

    }

    @Override
    public NodePainter getPainter() {
        return MlmInstrumentNodePainter.INSTANCE;
    }

}
