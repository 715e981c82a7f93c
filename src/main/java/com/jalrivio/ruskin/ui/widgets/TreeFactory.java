package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class TreeFactory {

	/**
	 * Create an {@link RBRTree} arranged in the supplied <code>parent</code>.
	 *
	 * @param parent
	 *            composite widget that will act as a parent for the tree
	 * @return the tree
	 */
	public static RBRTree getTree(Composite parent) {
		// A single-selection tree with vertical scrolling. Its width is always 650 pixels because
		// of RBRTree.
		RBRTree t = new RBRTree(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		// DEFAULT removes the minimum size limits, so the tree can shrink in its grid cell.
		gd.minimumHeight = SWT.DEFAULT;
		gd.minimumWidth = SWT.DEFAULT;
		t.setLayoutData(gd);
		return t;
	}

}
