/*
 * SWT Tree whose preferred width is always 650 pixels; its height is left to SWT.
 */
package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class RBRTree extends Tree {

	public RBRTree(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		final var p = super.computeSize(wHint, hHint, changed);
		return new Point(650, p.y);
	}

	@Override
	protected void checkSubclass() {}

}
