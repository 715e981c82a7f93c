/*
 * Base navigator tree node that wraps an original object and the viewer showing it, with leaf
 * defaults: no children, no image and empty text. getText() and getImage() delegate to column 0,
 * so a subclass that overrides the column methods changes both. dispose() drops the viewer and
 * original object and marks the node disposed, after which getOriginalObject() returns null.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractTreeNode implements ITreeNode {

	/**
	 * One shared empty array returned by leaves, so no array is allocated on each call.
	 */
	public final static ITreeNode[]	EMPTY_TREE_NODE_ARRAY	= new ITreeNode[0];
	public final static String		EMPTY_STRING			= ""; //$NON-NLS-1$

	private StructuredViewer			viewer;
	private Object					originalObject;
	/**
	 * Set only through setParent; constructors leave it null and dispose() does not clear it.
	 */
	private ITreeNode					parent;
	private boolean					isDisposed;

	public AbstractTreeNode() {
		this(null, null);
	}

	public AbstractTreeNode(Object originalObject) {
		this(originalObject, null);
	}

	public AbstractTreeNode(Object originalObject, StructuredViewer viewer) {
		this.viewer = viewer;
		this.originalObject = originalObject;
		isDisposed = false;
	}

	@Override
	public void dispose() {
		viewer = null;
		originalObject = null;
		isDisposed = true;
	}

	@Override
	public ITreeNode[] getChildren() {
		return EMPTY_TREE_NODE_ARRAY;
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(int columnIndex) {
		return EMPTY_STRING;
	}

	@Override
	public Image getImage() {
		return getColumnImage(0);
	}

	@Override
	public Object getOriginalObject() {
		return originalObject;
	}

	@Override
	public ITreeNode getParent() {
		return parent;
	}

	@Override
	public String getText() {
		return getColumnText(0);
	}

	@Override
	public StructuredViewer getViewer() {
		return viewer;
	}

	@Override
	public boolean isDisposed() {
		return isDisposed;
	}

	@Override
	public void setParent(ITreeNode parent) {
		this.parent = parent;
	}

	@Override
	public void setViewer(StructuredViewer viewer) {
		this.viewer = viewer;
	}

}
