/*
 * Measures dataset rows as the default painter does, then widens the first column so it reaches
 * the right edge of the tree's visible area.
 */
package com.jalrivio.ruskin.ui.views.navigator.painter;

import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;

public class DatasetNodePainter extends DefaultChildPainter {

	public static final DatasetNodePainter INSTANCE = new DatasetNodePainter();
	
	protected DatasetNodePainter() {
		// Singleton
	}

	@Override
	public void measure(Event event, ITreeNode node) {

		super.measure(event, node);
		
		if (event.index != 0) {
			return;
		}
		
		Tree tree = (Tree) event.widget;
		// A client area 400 wide with the cell at x 30 gives 370, which replaces a smaller
		// measured width; a larger measured width is kept.
		int length = tree.getClientArea().width - event.x;
		
		if (length > event.width) {
			event.width = length;
		}
	}
}
