/*
 * Base for navigator group nodes: a labelled node with no original object, whose children sit in a
 * list created on first use and which is drawn with the default group painter. Column 0 shows the
 * label and every other column is empty.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.painter.DefaultGroupPainter;
import com.jalrivio.ruskin.ui.views.navigator.painter.NodePainter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;

public abstract class AbstractGroupNode extends AbstractTreeNode implements IGroupNode {

	private List<ITreeNode>	childNodes;
	private final String	label;

	public AbstractGroupNode(String label, StructuredViewer viewer) {
		super(null, viewer);
		this.label = label;
	}

	@Override
	public void addChild(ITreeNode child) {
		// Duplicates are detected with equals(), so a child equal to one already present is not
		// added again; insertion order is otherwise kept.
		if (getChildNodes().contains(child)) {
			return;
		}
		getChildNodes().add(child);
	}

	/**
	 * Every access goes through here, so the list is created once and callers never see null.
	 */
	private List<ITreeNode> getChildNodes() {
		if (childNodes == null) {
			childNodes = new ArrayList<>();
		}
		return childNodes;
	}

	@Override
	public ITreeNode[] getChildren() {
		// Returns a new array each call, so changing it does not change the child list.
		return getChildNodes().toArray(new ITreeNode[getChildNodes().size()]);
	}

	@Override
	public String getColumnText(int columnIndex) {
		if (columnIndex == 0) {
			return label;
		}
		return EMPTY_STRING;
	}

	@Override
	public NodePainter getPainter() {
		return DefaultGroupPainter.INSTANCE;
	}

	@Override
	public void removeAllChildren() {
		getChildNodes().clear();
	}

	@Override
	public void removeChild(ITreeNode child) {
		getChildNodes().remove(child);
	}

}
