/*
 * Paints status cards onto a canvas in a grid. On each paint it fits as many cards per row as the
 * client area width allows after padding, centres that row horizontally, and places the items left
 * to right, then top to bottom, from the top of the area. The items are copied into a list of its
 * own at construction, and a null list yields no cards.
 */
package com.jalrivio.ruskin.ui.widgets.status;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class StatusCanvasPaintListener
	implements PaintListener {

	private static final int PADDING = 24;
	private final List<StatusItem> statusItems = new ArrayList<>();
	
	public StatusCanvasPaintListener(List<StatusItem> statusItems) {
		Optional.ofNullable(statusItems).ifPresent(this.statusItems::addAll);
	}

	private void drawValidationCards(GC gc, Rectangle area, Canvas canvas) {

		int startY = area.y;

		// Calculate card positioning
		int cardsPerRow = Math.max(1, (area.width - PADDING * 2) / (StatusCard.CARD_WIDTH + StatusCard.CARD_SPACING));
		int totalRowWidth = (cardsPerRow * StatusCard.CARD_WIDTH) + ((cardsPerRow - 1) * StatusCard.CARD_SPACING);
		// Example: for a width of 1000, cardsPerRow is (1000 - 48) / 299 = 3, totalRowWidth is 3 *
		// 275 + 2 * 24 = 873, and startX is (1000 - 873) / 2 = 63.
		int startX = (area.width - totalRowWidth) / 2;

		// Draw each validation card
		for (int i = 0; i < statusItems.size(); i++) {
			int row = i / cardsPerRow;
			int col = i % cardsPerRow;

			int cardX = startX + (col * (StatusCard.CARD_WIDTH + StatusCard.CARD_SPACING));
			int cardY = startY + (row * (StatusCard.CARD_HEIGHT + StatusCard.CARD_SPACING));

			StatusCard.draw(canvas.getDisplay(), gc, statusItems.get(i), cardX, cardY);
		}
	}
	
	@Override
	public void paintControl(PaintEvent e) {
	     
		Canvas canvas = (Canvas)e.widget;
		// Uses the client area, so the layout is in the canvas's own coordinates.
		Rectangle area = canvas.getClientArea();
		GC gc = e.gc;
        
        gc.setAntialias(SWT.ON);
        gc.setTextAntialias(SWT.ON);

		// Draw the individual validation cards
		drawValidationCards(gc, area, canvas);

        // Adjust the canvas size accordingly
		canvas.requestLayout();
	}

}
