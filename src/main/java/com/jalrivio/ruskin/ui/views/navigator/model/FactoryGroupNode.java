/*
 * Navigator group node with a localised label and tooltip that shows a gears icon in column 0 and
 * no image in other columns; adapters are resolved through the platform adapter manager.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class FactoryGroupNode extends AbstractGroupNode {

	public final static String	GROUP_LABEL		= Messages.FactoryGroupNode_label;
	public final static String	GROUP_TOOLTIP	= Messages.FactoryGroupNode_tooltip;

	public FactoryGroupNode(StructuredViewer viewer) {
		super(GROUP_LABEL, viewer);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Unchecked cast of the manager's result, which is null when no factory handles this node
		// and type.
		return (T) (Platform.getAdapterManager().getAdapter(this, adapter));
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		if (columnIndex == 0) {
			return Activator.getDefault().getImageRegistry().get("icons/navigator/gears.png"); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public String getToolTip(int columnIndex) {
		// The same tooltip is returned for every column index.
		return GROUP_TOOLTIP;
	}

}
