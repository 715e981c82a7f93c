/*
 * Draws a one-pixel grey horizontal rule across a card separator, taking its length from the
 * owning card rather than from the separator itself.
 */
package com.jalrivio.ruskin.ui.widgets.custom.card;

import com.jalrivio.ruskin.ui.core.Colours;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The card separator paint listener, draws a separator bar
 */
public class CardSeparatorPaintListener implements PaintListener {
    private final Card card;

    public CardSeparatorPaintListener(Card card) {
        this.card = card;
    }

    @Override
    public void paintControl(PaintEvent event) {
        GC gc = event.gc;
        setGcFlags(gc);

        gc.setLineWidth(1);
        gc.setForeground(Colours.GRAY_BORDER);

        Rectangle bounds = card.getBounds();
        // The line runs from the card's x position to its right edge, less half the content margin
        // width; the card bounds are given relative to its parent, not to this separator.
        int endX = bounds.x + bounds.width - (Card.CONTENT_MARGIN_WIDTH / 2);
        int y = Card.CONTENT_MARGIN_HEIGHT - CardPaintListener.BORDER_SELECTED_WIDTH;

        gc.drawLine(bounds.x, y, endX, y);
    }

    private void setGcFlags(GC gc) {
        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
    }
}
