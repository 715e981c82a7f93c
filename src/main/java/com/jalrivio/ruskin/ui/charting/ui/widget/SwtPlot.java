package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.ui.charting.drawable.RoundedRectangleShadowDrawable;
import com.jalrivio.ruskin.ui.charting.event.AutorangeEvent;
import com.jalrivio.ruskin.ui.charting.event.ClickEvent;
import com.jalrivio.ruskin.ui.charting.event.PanEvent;
import com.jalrivio.ruskin.ui.charting.event.ZoomEvent;
import com.jalrivio.ruskin.ui.charting.event.ZoomSelectionEvent;
import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState;
import com.jalrivio.ruskin.ui.event.EventPublisher;
import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class SwtPlot extends Composite implements EventPublisher {
    /* Static Constants */
    private static final int ZOOM_ARC_SIZE = 5;
    private static final int ZOOM_SHADOW_SIZE = 0;
    private static final int ZOOM_FILL_ALPHA = 60;
    private static final int ZOOM_OUTLINE_ALPHA = 200;
    private static final int ZOOM_LINE_WEIGHT = 1;

    /* Mouse */
    private static final SafeSwtEventListener MOUSE_DOUBLE_CLICK_LISTENER = (event) -> {
        ((SwtPlot) event.widget).publish(new AutorangeEvent(((SwtPlot) event.widget), true));
    };
    /**
     * Control with button 1 is checked before shift, so holding both starts panning, not zooming.
     */
    private static final SafeSwtEventListener MOUSE_DOWN_LISTENER = (event) -> {
        SwtPlot widget = (SwtPlot) event.widget;
        // Initialize panning, zooming or click data.
        final Set<ButtonState> state = ButtonState.getFromEvent(event);
        if (ButtonState.isControlButton1(state)) {
            widget.panning = true;
        } else if (ButtonState.isShiftButton1(state)) {
            widget.zooming = true;
        } else if (ButtonState.isButton1(state)) {
            widget.armed = true;
            // A plain button 1 press publishes a click at once; while armed, each move publishes
            // another click.
            widget.publish(new ClickEvent(widget, widget, state, event.x, event.y));
        }
        // Anchor and last both start at the press point, so the first pan step begins at the
        // press.
        widget.last.x = widget.anchor.x = event.x;
        widget.last.y = widget.anchor.y = event.y;
        widget.updateCursor(event.stateMask);
    };
    private static final SafeSwtEventListener MOUSE_UP_LISTENER = (event) -> {
        SwtPlot widget = ((SwtPlot) event.widget);
        // Zoom-in operation, only when the selection is larger than 5 pixels in both directions
        if (widget.zooming) {
            // Min and max make the selection independent of drag direction; dragging from 100,80
            // to 40,20 gives a 60 by 60 box at 40,20.
            final int x0 = Math.min(widget.anchor.x, event.x);
            final int x1 = Math.max(widget.anchor.x, event.x);
            final int width = x1 - x0;
            final int y0 = Math.min(widget.anchor.y, event.y);
            final int y1 = Math.max(widget.anchor.y, event.y);
            final int height = y1 - y0;

            // Each side must exceed 5 pixels, so a 5 pixel drag or a plain shift click never
            // zooms.
            if (width > 5 && height > 5) {
                widget.publish(new ZoomSelectionEvent(widget, new Rectangle(x0, y0, width, height)));
            }
        }
        // Unset panning data.
        widget.panning = false;
        // All modes reset on every release, whatever button went up.
        widget.zooming = false;
        widget.armed = false;
        widget.updateCursor(event.stateMask);
    };
    private static final SafeSwtEventListener MOUSE_MOVE_LISTENER = (event) -> {
        SwtPlot widget = (SwtPlot) event.widget;
        if (widget.armed) {
            // Armed beats panning and zooming, though a press sets only one of the three.
            widget.publish(new ClickEvent(widget, widget, ButtonState.getFromEvent(event), event.x, event.y));
        } else if (widget.panning) {
            // The pan event gets the last point object itself, which is overwritten just below, so
            // subscribers must read it at once.
            widget.publish(new PanEvent(widget, widget.last, new Point(event.x, event.y)));
        } else if (widget.zooming) {
            ((SwtPlot) event.widget).redraw();
        }
        // Last is updated after publishing so each pan event carries the step from the previous
        // position.
        widget.last.x = event.x;
        widget.last.y = event.y;
        widget.updateCursor(event.stateMask);
    };
    private static final SafeSwtEventListener MOUSE_WHEEL_LISTENER = (event) -> {
        final SwtPlot widget = (SwtPlot) event.widget;
        // Wheel up zooms by 0.7 and wheel down by 10/7, the exact inverse, so one notch each way
        // restores the range; zero count gives 1.
        double rate = event.count == 0 ? 1d : event.count > 0 ? 0.7d : 10d / 7d;
        widget.publish(new ZoomEvent(widget, new Point(event.x, event.y), rate, rate, true));
    };

    /* Paint */
    private final SafeSwtEventListener PAINT_LISTENER = (event) -> {
        SwtPlot widget = (SwtPlot) event.widget;
        if (widget.zooming) {
            // Paint uses last, the latest move position, so the box tracks the pointer while
            // release uses the release point.
            final int x = Math.min(widget.anchor.x, widget.last.x);
            final int y = Math.min(widget.anchor.y, widget.last.y);
            final int width = Math.abs(widget.anchor.x - widget.last.x);
            final int height = Math.abs(widget.anchor.y - widget.last.y);

            final GC gc = event.gc;
            gc.setAdvanced(true);
            // GC state is saved and restored after drawing, because the chart shares this GC.
            final int alpha = gc.getAlpha();
            final int lineWidth = gc.getLineWidth();
            final Color foreground = gc.getForeground();
            final Color background = gc.getBackground();

            if (widget.zoomShadowSize > 0) {
                new RoundedRectangleShadowDrawable().draw(gc,
                        new Rectangle(x, y, width + widget.zoomShadowSize, height + widget.zoomShadowSize),
                        widget.zoomShadowSize, widget.zoomArcSize);
            }
            gc.setForeground(widget.zoomForeground);
            gc.setBackground(widget.zoomBackground);
            gc.setLineWidth(widget.zoomLineWeight);

            gc.setAlpha(widget.zoomFillAlpha);
            gc.fillRoundRectangle(x, y, width, height, widget.zoomArcSize, widget.zoomArcSize);

            gc.setAlpha(widget.zoomOutlineAlpha);
            gc.drawRoundRectangle(x, y, width, height, widget.zoomArcSize, widget.zoomArcSize);

            gc.setAlpha(alpha);
            gc.setLineWidth(lineWidth);
            gc.setForeground(foreground);
            gc.setBackground(background);

        }

    };

    /**
     * These are display filters, so key changes anywhere in the display update this cursor; they
     * are removed on dispose.
     */
    private final SafeSwtEventListener keyDownListener = (event) -> {
        /* Update the cursor according to Modifier mask */
        int stateMask = event.stateMask | event.keyCode;
        updateCursor(stateMask);
    };

    private final SafeSwtEventListener keyUpListener = (event) -> {
        /* Update the cursor according to Modifier mask */
        int stateMask = event.stateMask & (~event.keyCode);
        updateCursor(stateMask);
    };

    /* Subscribers */
    private final Set<EventSubscriber> subscribers = new HashSet<>();

    /* Members */
    private final Point anchor = new Point(0, 0);
    private final Point last = new Point(0, 0);
    private boolean armed = false;
    private boolean panning = false;
    private boolean zooming = false;

    private int zoomArcSize = ZOOM_ARC_SIZE;
    private int zoomShadowSize = ZOOM_SHADOW_SIZE;
    private Color zoomBackground = getDisplay().getSystemColor(SWT.COLOR_GRAY);
    private Color zoomForeground = getDisplay().getSystemColor(SWT.COLOR_BLACK);
    private int zoomFillAlpha = ZOOM_FILL_ALPHA;
    private int zoomOutlineAlpha = ZOOM_OUTLINE_ALPHA;
    private int zoomLineWeight = ZOOM_LINE_WEIGHT;

    /**
     * Create a SwtPlot.
     *
     * @param parent
     *            The parent composite.
     * @param style
     *            SWT style bits.
     */
    public SwtPlot(final Composite parent, final int style) {
        /* Create Composite */
        super(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);

        super.setForeground(getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));
        super.setBackground(getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));

        /* Events */
        this.addListener(SWT.MouseDoubleClick, MOUSE_DOUBLE_CLICK_LISTENER);
        this.addListener(SWT.MouseDown, MOUSE_DOWN_LISTENER);
        this.addListener(SWT.MouseUp, MOUSE_UP_LISTENER);
        this.addListener(SWT.MouseMove, MOUSE_MOVE_LISTENER);
        this.addListener(SWT.MouseWheel, MOUSE_WHEEL_LISTENER);
        this.addListener(SWT.Paint, PAINT_LISTENER);
        getDisplay().addFilter(SWT.KeyDown, keyDownListener);
        getDisplay().addFilter(SWT.KeyUp, keyUpListener);
        // Display filters outlive the widget unless removed here, and would then call updateCursor
        // on a disposed widget.
        this.addListener(SWT.Dispose, (SafeSwtEventListener) (event) -> {
            subscribers.clear();
            getDisplay().removeFilter(SWT.KeyDown, keyDownListener);
            getDisplay().removeFilter(SWT.KeyUp, keyUpListener);
        });
        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
    }

    @Override
    public Set<EventSubscriber> getSubscribers() {
        return subscribers;
    }

    /**
     * Gets the zoomArcSize value.
     *
     * @return Returns the zoomArcSize.
     */
    public int getZoomArcSize() {
        return zoomArcSize;
    }

    /**
     * Gets the zoomBackground value.
     *
     * @return Returns the zoomBackground.
     */
    public Color getZoomBackground() {
        return zoomBackground;
    }

    /**
     * Gets the zoomFillAlpha value.
     *
     * @return Returns the zoomFillAlpha.
     */
    public int getZoomFillAlpha() {
        return zoomFillAlpha;
    }

    /**
     * Gets the zoomForeground value.
     *
     * @return Returns the zoomForeground.
     */
    public Color getZoomForeground() {
        return zoomForeground;
    }

    /**
     * Gets the zoomLineWeight value.
     *
     * @return Returns the zoomLineWeight.
     */
    public int getZoomLineWeight() {
        return zoomLineWeight;
    }

    /**
     * Gets the zoomOutlineAlpha value.
     *
     * @return Returns the zoomOutlineAlpha.
     */
    public int getZoomOutlineAlpha() {
        return zoomOutlineAlpha;
    }

    /**
     * Gets the zoomShadowSize value.
     *
     * @return Returns the zoomShadowSize.
     */
    public int getZoomShadowSize() {
        return zoomShadowSize;
    }

    /**
     * Allows to set the background for the zoom overlay used.
     *
     * @param background
     *            The background color.
     */
    @Override
    public void setBackground(final Color background) {
        // Overrides only change the zoom box colours; the control keeps its transparent colours
        // set by super in the constructor.
        this.zoomBackground = background;
    }

    /**
     * Allows to set the foreground for the zoom overlay used.
     *
     * @param foreground
     *            The foreground color.
     */
    @Override
    public void setForeground(final Color foreground) {
        this.zoomForeground = foreground;
    }

    /**
     * Allows to set the arcSize for the zoom overlay used.
     *
     * @param zoomArcSize
     *            The arcSize to set.
     */
    public void setZoomArcSize(final int zoomArcSize) {
        this.zoomArcSize = zoomArcSize;
    }

    /**
     * Allows to set the background for the zoom overlay used.
     *
     * @param zoomBackground
     *            The background color.
     */
    public void setZoomBackground(final Color zoomBackground) {
        this.zoomBackground = zoomBackground;
    }

    /**
     * Allows to set the alpha for the zoom overlay fill used.
     *
     * @param zoomFillAlpha
     *            The fillAlpha to set.
     */
    public void setZoomFillAlpha(final int zoomFillAlpha) {
        this.zoomFillAlpha = zoomFillAlpha;
    }

    /**
     * Allows to set the foreground for the zoom overlay used.
     *
     * @param zoomForeground
     *            The foreground color.
     */
    public void setZoomForeground(final Color zoomForeground) {
        this.zoomForeground = zoomForeground;
    }

    /**
     * Allows to set the line weight for drawing the zoom overlay used.
     *
     * @param zoomLineWeight
     *            The line weight to set.
     */
    public void setZoomLineWeight(final int zoomLineWeight) {
        this.zoomLineWeight = zoomLineWeight;
    }

    /**
     * Allows to set the alpha for the zoom overlay outline used.
     *
     * @param zoomOutlineAlpha
     *            The zoomOutlineAlpha to set.
     */
    public void setZoomOutlineAlpha(final int zoomOutlineAlpha) {
        this.zoomOutlineAlpha = zoomOutlineAlpha;
    }

    /**
     * Allows to set the shadow size for the zoom overlay shadow used.
     *
     * @param zoomShadowSize
     *            The zoomShadowSize to set.
     */
    public void setZoomShadowSize(final int zoomShadowSize) {
        this.zoomShadowSize = zoomShadowSize;
    }

    /**
     * Sets the cursor for the composite, according the resulting mouse behavior based on the given stateMask
     * 
     * @param stateMask
     *            a stateMask for identifying modifiers
     */
    public void updateCursor(final int stateMask) {
        // Fails when called off the UI thread or after disposal.
        checkWidget();
        /* Cursor update */
        final Set<ButtonState> state = ButtonState.getFromStateMask(stateMask);
        // An active pan or control modifier wins over zoom, matching the precedence used on mouse
        // down.
        if (panning || ButtonState.isControl(state) || ButtonState.isControlButton1(state)) {
            setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        } else if (zooming || ButtonState.isShift(state) || ButtonState.isShiftButton1(state)) {
            setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEALL));
        } else if (ButtonState.isButton1(state) || ButtonState.isNone(state)) {
            // A plain button 1 or no button shows the I-beam; other combinations fall back to the
            // default cursor.
            setCursor(getDisplay().getSystemCursor(SWT.CURSOR_IBEAM));
        } else {
            setCursor(null);
        }
    }
}
