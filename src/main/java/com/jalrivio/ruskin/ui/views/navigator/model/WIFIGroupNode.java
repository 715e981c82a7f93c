/*
 * Group node for WiFi instruments, with a localized label and tooltip and a WiFi icon. The label
 * and tooltip come from the message bundle when the class loads.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class WIFIGroupNode extends AbstractGroupNode {

	public static final String GROUP_LABEL = Messages.WIFIGroupNode_label;
	public static final String GROUP_TOOLTIP = Messages.WIFIGroupNode_tooltip;

	/**
	 * Class constructor
	 * 
	 * @param viewer
	 */
	public WIFIGroupNode(StructuredViewer viewer) {
		super(GROUP_LABEL, viewer);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return (T) Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		// The icon is tied to the literal column 0, not to NavigatorColumn.NODE, so the two must
		// stay in step.
		if (columnIndex == 0) {
			return Activator.getDefault().getImageRegistry().get("icons/navigator/wifiNode.png");
		}
		return null;
	}

	@Override
	public String getToolTip(int columnIndex) {
		// The same tooltip is given for every column.
		return GROUP_TOOLTIP;
	}

}
