/*
 * Folder node for an RSK file: its label is the file name, and it holds the dataset nodes added
 * under it. Callers manage the child list through add, remove and removeAll. getChildren returns a
 * copy of that list in insertion order.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class RskFileTreeNode extends AbstractTreeNode {

	private final List<RskFileDatasetTreeNode> children = new ArrayList<>();
	private final IDataset file;

	public RskFileTreeNode(IDataset dataset, StructuredViewer viewer) {
		super(dataset, viewer);
		this.file = dataset;
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			// The folder icon is fetched from the shared image registry, so it is neither created
			// nor disposed here.
			return Activator.getDefault().getImageRegistry().get("icons/navigator/folder.gif");
		}

		return null;
	}

	@Override
	public String getColumnText(int columnIndex) {
		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			return file.getFilename();
		}
		return "";
	}

	public void addChild(RskFileDatasetTreeNode child) {
		// A null child is ignored; a duplicate is added again, because nothing checks for it.
		Optional.ofNullable(child).ifPresent(children::add);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return (T) Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public ITreeNode[] getChildren() {
		// A fresh array each call, so later changes to the list do not alter an array already
		// returned.
		return children.toArray(ITreeNode[]::new);
	}

	@Override
	public String getToolTip(int columnIndex) {
		return "";
	}

	public void removeAllChildren() {
		children.clear();
	}

	public void removeChild(RskFileDatasetTreeNode child) {
		// Removal uses equals, so any node with the same name, id and superclass equality is
		// removed, even if it is a different instance.
		Optional.ofNullable(child).ifPresent(children::remove);
	}

}
