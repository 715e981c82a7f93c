package com.jalrivio.ruskin.ui.widgets.custom.card;

import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The card paint listener.
 */
public class CardPaintListener implements PaintListener {
    private static final int MARGIN = 1;

    protected static final int BORDER_WIDTH = 1;
    protected static final int BORDER_SELECTED_WIDTH = ScreenUtils.getWidgetScaling(2);

    @Override
    public void paintControl(PaintEvent event) {
        GC gc = event.gc;
        setGcFlags(gc);

        Card card = (Card) event.widget;

        drawCard(gc, card);
    }

    private void drawCard(GC gc, Card card) {
        Rectangle bounds = card.getClientArea();

        // Adjust the border width slightly if the card is focused
        int lineWidth = card.isFocus() ? BORDER_SELECTED_WIDTH : BORDER_WIDTH;

        // The extra width takes into account line thickness with a default offset of half
        int canvasInset = lineWidth / 2;

        // The de facto values, scaled slightly for border widths and margins
        int x = MARGIN + canvasInset;
        int y = MARGIN + canvasInset;
        // The width and height are clamped to at least 1 so that a very small card never produces
        // a zero or negative rectangle.
        int width = Math.max(1, bounds.width - MARGIN - MARGIN - lineWidth);
        int height = Math.max(1, bounds.height - MARGIN - MARGIN - lineWidth);
        int arcRadius = WidgetUtilities.getArcRadius(width, height);

        // Ensure the correct line width is used
        gc.setLineWidth(lineWidth);

        // Initially clear the complete client area with the parent background
        gc.setBackground(card.getParent().getBackground());
        // Clearing to the parent background first keeps the corners outside the rounded rectangle
        // from showing stale pixels.
        gc.fillRectangle(bounds);

        // Ensure all child components use the card background colour
        WidgetUtilities.setCompositeColourRecursively(card, card.getBackgroundColour());

        // Draw the background, this will cover the parent background
        gc.setBackground(card.getBackgroundColour());
        // The fill is drawn before the border so the border stroke stays visible on top.
        gc.fillRoundRectangle(x, y, width, height, arcRadius, arcRadius);

        // Draw the border
        gc.setForeground(card.getBorderColour());
        gc.drawRoundRectangle(x, y, width, height, arcRadius, arcRadius);
    }

    private void setGcFlags(GC gc) {
        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);
        gc.setTextAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
    }
}
