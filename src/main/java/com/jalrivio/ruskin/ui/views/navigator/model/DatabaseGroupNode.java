/*
 * Navigator group node labelled "Databases" that shows the databases icon in column 0. Its
 * children come from a TreeMap of dataset nodes ordered by plain filename rather than from the
 * inherited child list, so nodes given to addChild are not returned by getChildren. Adapter
 * requests go to the platform adapter manager.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class DatabaseGroupNode extends AbstractGroupNode {

	/**
	 * Keys compare by plain filename, and a null filename on the first key yields -1. Two datasets
	 * with the same filename compare as 0, so the map holds one node per filename.
	 */
	private Map<IDataset, IDatasetTreeNode> nodes = new TreeMap<>((o1, o2) -> {
		if (o1.getFilenamePlain() != null) {
			return o1.getFilenamePlain().compareTo(o2.getFilenamePlain());
		}
		return -1;
	});

	public DatabaseGroupNode(StructuredViewer viewer) {
		super("Databases", viewer); //$NON-NLS-1$
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return (T) (Platform.getAdapterManager().getAdapter(this, adapter));
	}

	@Override
	public ITreeNode[] getChildren() {
		Collection<IDatasetTreeNode> values = nodes.values();
		return values.toArray(new ITreeNode[values.size()]);
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		if (columnIndex == 0) {
			return Activator.getDefault().getImageRegistry().get("icons/navigator/databases.png"); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public String getToolTip(int columnIndex) {
		// The tooltip is the column-0 label, whatever column is asked for.
		return this.getText();
	}

}
