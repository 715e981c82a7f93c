/*
 * Measures and draws one tree cell as an optional image, a 5-pixel gap and then its text, each
 * centred vertically. It also gives subclasses helpers that turn null text into empty text and
 * clip text to a pixel width with an ellipsis.
 */
package com.jalrivio.ruskin.ui.views.navigator.painter;

import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

public class DefaultChildPainter implements NodePainter {

	public static final DefaultChildPainter INSTANCE = new DefaultChildPainter();
	protected static final int IMAGE_TEXT_GAP = 5;
	protected static final String ELLIPSIS = "...";

	protected DefaultChildPainter() {
		// Singleton
	}

	/**
	 * A 60x15 text with a 16x16 image measures 81 wide (60 + 16 + 5) and 16 high.
	 */
	@Override
	public void measure(Event event, ITreeNode node) {

		String text = textOrEmpty(node, event.index);
		Image image = node.getColumnImage(event.index);
		GC gc = event.gc;
		
		Point textExtent = gc.textExtent(text);
		int width = textExtent.x;
		int height = textExtent.y;
		
		if (image != null) {
			Rectangle bounds = image.getBounds();
		
			width += bounds.width + IMAGE_TEXT_GAP;
			height = Math.max(height, bounds.height);
		}
		
		event.width = width;
		event.height = height;
	}

	@Override
	public void paint(Event event, ITreeNode node) {
		
		String text = textOrEmpty(node, event.index);
		Image image = node.getColumnImage(event.index);
		GC gc = event.gc;
		
		Point textExtent = gc.textExtent(text);
		int x = event.x;
		int rowHeight = event.height;
		
		if (image != null) {
			Rectangle bounds = image.getBounds();
			// Integer halving centres the image, and the clamp pins an image taller than the row
			// to the row's top instead of above it.
			int imageY = event.y + Math.max(0, (rowHeight - bounds.height) / 2);
			gc.drawImage(image, x, imageY);

			x += bounds.width + IMAGE_TEXT_GAP;
		}

		int textY = event.y + Math.max(0, (rowHeight - textExtent.y) / 2);
		// The text is drawn transparently, so the background already painted behind it stays
		// visible.
		gc.drawText(text, x, textY, true);
	}
	
	@Override
	public void erase(Event event, ITreeNode node) {

		// The foreground is drawn by the paint handler, not by the tree.
		event.detail &= ~SWT.FOREGROUND;
	}

	private static String textOrEmpty(ITreeNode node, int columnIndex) {

		return textOrEmpty(node.getColumnText(columnIndex));
	}

	protected static String textOrEmpty(String text) {

		return (text == null) ? "" : text;
	}

	/**
	 * Returns the text unchanged if it fits and empty text if nothing fits. Otherwise it returns
	 * the longest prefix plus ellipsis that fits, found by dropping one character at a time from
	 * the end.
	 */
	protected static String clipText(GC gc, String text, int maxWidth) {

		if (maxWidth <= 0 || text.isEmpty()) {
			return "";
		} else if (gc.textExtent(text).x <= maxWidth) {
			return text;
		}

		int ellipsisWidth = gc.textExtent(ELLIPSIS).x;
		if (ellipsisWidth >= maxWidth) {
			return "";
		}

		for (int length = text.length() - 1; length > 0; length--) {
			String candidate = text.substring(0, length) + ELLIPSIS;
			if (gc.textExtent(candidate).x <= maxWidth) {
				return candidate;
			}
		}

		// This is reached only when even one character plus the ellipsis is too wide, and the
		// ellipsis alone fits here because its width was checked above.
		return ELLIPSIS;
	}
}
