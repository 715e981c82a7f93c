package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.ui.charting.drawable.RoundedRectangleShadowDrawable;
import com.jalrivio.ruskin.ui.event.EventPublisher;
import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A SWT Overlay drawing a semi-transparent rounded rectangle between its left/right/top/bottom
 * coordinates.
 */
public final class SwtOverlay extends Composite implements EventPublisher {
    /* Constants */
    private static final int ARC_SIZE = 5;
    /**
     * With a zero default no shadow is drawn and the size terms below add nothing.
     */
    private static final int SHADOW_SIZE = 0;
    private static final int OUTLINE_ALPHA = 255;
    private static final int MAIN_FILL_ALPHA = 40;

    /* PAINT */
    private static final SafeSwtEventListener PAINT_LISTENER = (event) -> {
        final SwtOverlay widget = (SwtOverlay) event.widget;
        final Rectangle rect = widget.getBounds();
        // Bounds are fetched only for a fresh Rectangle; x, y, width and height are then replaced
        // by the overlay coordinates.
        rect.x = widget.left;
        // The width spans left to right plus the shadow, so left 10, right 50 and shadow 3 give
        // 43.
        rect.width = widget.right - widget.left + SHADOW_SIZE;
        rect.y = widget.top;
        // Like width, height spans top to bottom plus the shadow, so top 20, bottom 60 give 40
        // with no shadow.
        rect.height = widget.bottom - widget.top + SHADOW_SIZE;

        final GC gc = event.gc;
        // Advanced mode is needed for alpha to take effect on the GC.
        gc.setAdvanced(true);
        // GC state is saved here and restored at the end, because later painters share this GC.
        final int alpha = gc.getAlpha();
        final Color foreground = gc.getForeground();
        final Color background = gc.getBackground();

        // colors for shadow, fill and outline
        gc.setForeground(widget.foreground);
        gc.setBackground(widget.background);

        // Draw shadow if required
        if (widget.shadowSize > 0) {
            new RoundedRectangleShadowDrawable().draw(gc, rect, widget.shadowSize, widget.arcSize);
        }
        gc.setAlpha(widget.fillAlpha);
        // The shadow band is kept out of the fill so it remains visible below the rectangle.
        gc.fillRoundRectangle(rect.x, rect.y, rect.width, rect.height - widget.shadowSize, widget.arcSize,
                widget.arcSize);

        gc.setAlpha(widget.outlineAlpha);
        // The extra minus one keeps the bottom edge of the outline inside the drawn height.
        gc.drawRoundRectangle(rect.x, rect.y, rect.width - widget.shadowSize, rect.height - widget.shadowSize - 1,
                widget.arcSize, widget.arcSize);

        gc.setBackground(background);
        gc.setForeground(foreground);
        gc.setAlpha(alpha);
    };

    /* Subscribers */
    private final Set<EventSubscriber> subscribers = new HashSet<>();

    /* Local members */
    private int left = 0;
    private int right = 0;
    private int top = 0;
    private int bottom = 0;

    private int arcSize = ARC_SIZE;
    private int shadowSize = SHADOW_SIZE;
    /**
     * Drawing colours live in fields because the overridden setters below store them here instead
     * of on the control.
     */
    private Color background = getDisplay().getSystemColor(SWT.COLOR_GRAY);
    private Color foreground = getDisplay().getSystemColor(SWT.COLOR_BLACK);
    private int fillAlpha = MAIN_FILL_ALPHA;
    private int outlineAlpha = OUTLINE_ALPHA;

    /**
     * Create an Overlay.
     * 
     * @param parent
     *            The parent composite.
     * @param style
     *            SWT style bits.
     */
    public SwtOverlay(final Composite parent, final int style) {
        // No background plus transparency lets the chart beneath show through; no redraw on resize
        // avoids repaint on each size change.
        super(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
        // Super setters give the control itself a transparent colour; the overrides only change
        // the overlay drawing colours.
        super.setForeground(getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));
        super.setBackground(getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));
        /* Events */
        addListener(SWT.Paint, PAINT_LISTENER);
        // Disabled, the overlay gets no mouse input, which then goes to the control underneath.
        this.setEnabled(false);
    }

    /**
     * Gets the arcSize value.
     * 
     * @return Returns the arcSize.
     */
    public int getArcSize() {
        return arcSize;
    }

    /**
     * Gets the bottom value.
     * 
     * @return Returns the bottom.
     */
    public int getBottom() {
        return bottom;
    }

    /**
     * Gets the fillAlpha value.
     * 
     * @return Returns the fillAlpha.
     */
    public int getFillAlpha() {
        return fillAlpha;
    }

    /**
     * Gets the left value.
     * 
     * @return Returns the left.
     */
    public int getLeft() {
        return left;
    }

    /**
     * Gets the outlineAlpha value.
     * 
     * @return Returns the outlineAlpha.
     */
    public int getOutlineAlpha() {
        return outlineAlpha;
    }

    /**
     * Gets the right value.
     * 
     * @return Returns the right.
     */
    public int getRight() {
        return right;
    }

    /**
     * Gets the shadowSize value.
     * 
     * @return Returns the shadowSize.
     */
    public int getShadowSize() {
        return shadowSize;
    }

    @Override
    public Set<EventSubscriber> getSubscribers() {
        return subscribers;
    }

    /**
     * Gets the top value.
     * 
     * @return Returns the top.
     */
    public int getTop() {
        return top;
    }

    /**
     * Allows to set the arcSize for the oval used.
     * 
     * @param arcSize
     *            The arcSize to set.
     */
    public void setArcSize(final int arcSize) {
        this.arcSize = arcSize;
    }

    /**
     * Allows to set the background for the overlay used.
     * 
     * @param background
     *            The background color.
     */
    @Override
    public void setBackground(final Color background) {
        // The control background is not changed; only the fill colour used in painting.
        this.background = background;
    }

    /**
     * Allows to set the bottom for the overlay used.
     * 
     * @param bottom
     *            The bottom value to set.
     */
    public void setBottom(final int bottom) {
        // No repaint is triggered; callers must redraw to show the new edge.
        this.bottom = bottom;
    }

    /**
     * Allows to set the alpha for the overlay fill used.
     * 
     * @param fillAlpha
     *            The fillAlpha to set.
     */
    public void setFillAlpha(final int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /**
     * Allows to set the foreground for the overlay used.
     * 
     * @param foreground
     *            The foreground color.
     */
    @Override
    public void setForeground(final Color foreground) {
        // The control foreground is not changed; only the outline colour used in painting.
        this.foreground = foreground;
    }

    /**
     * Allows to set the left for the overlay used.
     * 
     * @param left
     *            The left value to set.
     */
    public void setLeft(final int left) {
        this.left = left;
    }

    /**
     * Allows to set the alpha for the overlay outline used.
     * 
     * @param outlineAlpha
     *            The outlineAlpha to set.
     */
    public void setOutlineAlpha(final int outlineAlpha) {
        this.outlineAlpha = outlineAlpha;
    }

    /**
     * Allows to set the right for the overlay used.
     * 
     * @param right
     *            The right value to set.
     */
    public void setRight(final int right) {
        this.right = right;
    }

    /**
     * Allows to set the shadow size for the overlay shadow used.
     * 
     * @param shadowSize
     *            The shadowSize to set.
     */
    public void setShadowSize(final int shadowSize) {
        this.shadowSize = shadowSize;
    }

    /**
     * Allows to set the top for the overlay used.
     * 
     * @param top
     *            The top value to set.
     */
    public void setTop(final int top) {
        this.top = top;
    }
}
