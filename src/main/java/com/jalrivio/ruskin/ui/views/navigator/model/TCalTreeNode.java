/*
 * Tree node that wraps a temperature calibration instrument. It shows the instrument's service
 * name with a build icon in the node column. Requests for the instrument's own types are answered
 * with the instrument itself, and other requests go to the platform adapter manager.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.calibration.ITCalInstrument;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITCalTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class TCalTreeNode extends AbstractTreeNode implements ITCalTreeNode {

	/**
	 * Constructor
	 * 
	 * @param tCal
	 *            instance
	 */
	public TCalTreeNode(ITCalInstrument tCal, StructuredViewer viewer) {
		super(tCal, viewer);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// If the wrapped instrument already is of the requested type it is returned directly,
		// which skips the adapter manager.
		if (adapter.isInstance(getTCal())) {
			return adapter.cast(getTCal());
		}
		return (T) Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			return Activator.getDefault().getImageRegistry().get("icons/navigator/build_exec.gif");
		}

		return null;
	}

	@Override
	public String getColumnText(int columnIndex) {
		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			// Only the node column has text; every other column is blank.
			return getInstrument().getServiceName();
		}
		return "";
	}

	@Override
	public ITCalInstrument getInstrument() {
		return (ITCalInstrument) getOriginalObject();
	}

	/**
	 * @return the tCal
	 */
	public ITCalInstrument getTCal() {
		// Same cast as getInstrument; both return the wrapped object.
		return (ITCalInstrument) getOriginalObject();
	}

	@Override
	public String getToolTip(int columnIndex) {
		return "Temperature calibration instrument";
	}

}
