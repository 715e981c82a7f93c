package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Node representing the MLM group.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class MLMGroupNode extends AbstractGroupNode {

	public static final String MLM = Messages.MLMGroupNode_label;

	public static final String MLM_TOOLTIP = Messages.MLMGroupNode_tooltip;

	/**
	 * Constructor
	 *
	 * @param viewer StructuredViewer
	 */
	@SuppressWarnings("unchecked")
	public MLMGroupNode(StructuredViewer viewer) {
		super(MLM, viewer);
	}

	/**
	 * Resolves adapters through the platform adapter manager.
	 *
	 * @see com.jalrivio.ruskin.ui.views.navigator.model.AbstractNode#getAdapter(java.lang.Class)
	 */
	@Override
	public <T> T getAdapter(final Class<T> adapterType) {
		// Adapter lookup is left entirely to the platform adapter manager, so this node provides
		// no adapters of its own.
		return (T) Platform.getAdapterManager().getAdapter(this, adapterType);
	}

	/**
	 * Get the column image
	 *
	 * @param columnIndex the column index
	 *
	 * @see com.jalrivio.ruskin.ui.views.navigator.model.AbstractNode#getColumnImage(int)
	 */
	@Override
	public Image getColumnImage(final int columnIndex) {
		Image image = null;

		// Only the first column carries an icon; every other column returns null.
		if (columnIndex == 0) {
			image=Activator.getDefault().getImageRegistry().get("icons/navigator/mlmNode.png");
		}
		return image;
	}

	/**
	 * Get the tool tip
	 *
	 * @param columnIndex the column index
	 * @return the tool tip
	 *
	 * @see com.jalrivio.ruskin.ui.views.navigator.model.AbstractNode#getToolTip(int)
	 */
	@Override
	public String getToolTip(final int columnIndex) {
		// The same tool tip is returned for every column.
		return MLMGroupNode.MLM_TOOLTIP;
	}
}
