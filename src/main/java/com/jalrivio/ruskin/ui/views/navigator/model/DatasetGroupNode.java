/*
 * Navigator group node that keeps one tree node per dataset in a TreeMap ordered by plain filename
 * and returns those nodes as its children in that order. addDataset builds a DatasetTreeNode that
 * shares this group's viewer and has this group as its parent, findTreeNode looks a node up by
 * dataset, and removeDataset drops it. None of these use the inherited child list.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class DatasetGroupNode extends AbstractGroupNode {

	private final static String	DATASETS				= Messages.DatasetGroupNode_DATASETS;
	private final static String	DATASETS_TOOL_TIP	= Messages.DatasetGroupNode_DATASETS_TOOL_TIP;

	private Map<IDataset, ITreeNode> nodes = new TreeMap<>();

	public DatasetGroupNode(StructuredViewer viewer) {
		super(DATASETS, viewer);
		// Datasets are ordered by plain filename; datasets sharing a filename are told apart by identity.
		nodes = new TreeMap<>((o1, o2) -> {
			if (o1.getFilenamePlain() != null) {
				int result = o1.getFilenamePlain().compareTo(o2.getFilenamePlain());
				return result != 0 ? result : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			}
			return -1;
		});
	}

	public ITreeNode addDataset(IDataset dataset) {
		// A node is built on each call; computeIfAbsent keeps any node already stored under an
		// equal key.
		IDatasetTreeNode treeNode = new DatasetTreeNode(dataset, getViewer());
		treeNode.setParent(this);
		nodes.computeIfAbsent(dataset, node -> treeNode);
		return treeNode;
	}

	/**
	 * Returns null for an object that is not a dataset or for a dataset never added.
	 */
	public ITreeNode findTreeNode(Object obj) {
		// Lookup goes through the filename comparator, which tells datasets with the same name apart by identity.
		return obj instanceof IDataset ? nodes.get(obj) : null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return (T) (Platform.getAdapterManager().getAdapter(this, adapter));
	}

	@Override
	public ITreeNode[] getChildren() {
		// Values come out in comparator order, that is by plain filename.
		return nodes.values().toArray(i -> new ITreeNode[i]);
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		if (columnIndex == 0) {
			return Activator.getDefault().getImageRegistry().get("icons/navigator/database.png"); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public String getToolTip(int columnIndex) {
		return DATASETS_TOOL_TIP;
	}

	public void registryUpdated() {}

	public void removeDataset(IDataset dataset) {
		// A null dataset is skipped instead of being passed to the map and its comparator.
		Optional.ofNullable(dataset).ifPresent(nodes::remove);
	}

}
