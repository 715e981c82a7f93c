/*
 * Draws rows in one of two modes, chosen by the tree's column count. With several columns it uses
 * the default per-column painting. With one column it draws the whole row in column 0 as a clipped
 * name followed by the serial, placed at the fixed x from InstrumentRowLayout.
 */
package com.jalrivio.ruskin.ui.views.navigator.painter;

import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;

public class GlissandoNodePainter extends DefaultChildPainter {

	public static final GlissandoNodePainter INSTANCE = new GlissandoNodePainter();

	private static final int NAME_RIGHT_PADDING = 10;

	protected GlissandoNodePainter() {
		// Singleton
	}

	@Override
	public void measure(Event event, ITreeNode node) {

		if (isMultiColumn(event)) {
			super.measure(event, node);
			return;
		}

		// In single-column mode only column 0 carries content, so any other index gets a zero
		// size.
		if (event.index != 0) {
			event.width = 0;
			event.height = 0;
			return;
		}

		Tree tree = (Tree) event.widget;
		// The single cell stretches to the visible right edge and is one text line high; the
		// sample text has both a tall and a descending letter, so the height covers both.
		event.width = tree.getClientArea().width - event.x;
		event.height = event.gc.textExtent("Wg").y; //$NON-NLS-1$
	}

	@Override
	public void paint(Event event, ITreeNode node) {

		if (isMultiColumn(event)) {
			super.paint(event, node);
			return;
		}

		if (event.index != 0) {
			return;
		}

		paintInlineRow(event, node);
	}

	private static boolean isMultiColumn(Event event) {

		Tree tree = (Tree) event.widget;
		if (tree.getColumnCount() > 1) {
			return true;
		}

		return false;
	}

	private void paintInlineRow(Event event, ITreeNode node) {

		GC gc = event.gc;
		int rowHeight = event.height;
		int x = event.x;

		String name = textOrEmpty(node.getColumnText(NavigatorColumn.NODE.getIndex()));
		// A cell at x 20 leaves 170 - 20 - 10 = 140 pixels for the name before the serial.
		int nameMaxWidth = Math.max(0, InstrumentRowLayout.SERIAL_X - x - NAME_RIGHT_PADDING);
		String displayName = clipText(gc, name, nameMaxWidth);
		Point nameSize = gc.textExtent(displayName);
		int nameY = event.y + Math.max(0, (rowHeight - nameSize.y) / 2);
		gc.drawText(displayName, x, nameY, true);

		String serial = textOrEmpty(node.getColumnText(NavigatorColumn.PROPERTY_1.getIndex()));
		if (!serial.isEmpty()) {
			Point serialSize = gc.textExtent(serial);
			int serialY = event.y + Math.max(0, (rowHeight - serialSize.y) / 2);
			gc.drawText(serial, InstrumentRowLayout.SERIAL_X, serialY, true);
		}
	}
}
