/*
 * Tree node for one WiFi-connected instrument. It shows the model, prefixed with "sim" for
 * simulated devices, and the serial id in the first property column. Equality and hashing follow
 * the wrapped instrument.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredViewer;

public class WIFITreeNode extends AbstractTreeNode implements IInstrumentTreeNode, IPropertyChangeListener {

	/**
	 * Constructor
	 * 
	 * @param instrument
	 *            instance
	 */
	public WIFITreeNode(IInstrument instrument, StructuredViewer viewer) {
		super(instrument, viewer);
	}

	@Override
	public boolean equals(Object t) {
		// Comparing against the raw instrument lets a search made with the IInstrument itself find
		// this node.
		if (t instanceof IInstrument) {
			return t.equals(getInstrument());
		}
		return super.equals(t);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// No adapters at all; every requested type gives null.
		return null;
	}

	@Override
	public String getColumnText(int columnIndex) {
		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			String rtnString = getInstrument().getModel();
			if (getInstrument().isSimulated()) {
				// For example, simulated model X becomes simX.
				rtnString = "sim" + rtnString;
			}
			return rtnString;
		} else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
			// String concatenation turns the serial id into text even when it is not already a
			// String, and a null becomes "null".
			return getInstrument().getSerialID() + "";
		}

		return super.getColumnText(columnIndex);
	}

	@Override
	public IInstrument getInstrument() {
		return (IInstrument) getOriginalObject();
	}

	@Override
	public String getToolTip(int columnIndex) {
		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			return Messages.WIFIGroupNode_tooltip;
		}
		return "";
	}

	@Override
	public int hashCode() {
		// Using the instrument's hash keeps the hash equal to the instrument's, matching the
		// equals branch.
		return getInstrument().hashCode();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Property changes are received but ignored.
		return;
	}

}
