/*
 * Draws severity icons into rectangles on a transparent composite and turns mouse input over them
 * into published double-click, selection and hover events. Callers fill three shared concurrent
 * maps through the getters: rectangle to sorted marker set, rectangle to severity rank, and marker
 * to its rectangle. The paint listener reads the first two, and hit testing reads all three. A
 * mouse down arms the marker under the cursor, hit testing prefers it until mouse up clears it,
 * and the icons and font made here are disposed by the dispose listener.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.ui.charting.event.DoubleClickEvent;
import com.jalrivio.ruskin.ui.charting.event.HoverEvent;
import com.jalrivio.ruskin.ui.charting.event.SelectionEvent;
import com.jalrivio.ruskin.ui.charting.ui.action.ActionDescription;
import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState;
import com.jalrivio.ruskin.ui.event.EventPublisher;
import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * SEVERITY MARKERS
 * 
 *
 */
public final class SwtMarkers extends Composite implements EventPublisher {
    /* DOUBLE CLICK */
    private static final SafeSwtEventListener MOUSE_DOUBLE_CLICK_LISTENER = (event) -> {
        // The listeners are static and shared, so each one takes the widget from the event; the
        // marker is null when the double click misses every rectangle, and the event is published
        // anyway.
        SwtMarkers widget = (SwtMarkers) event.widget;
        Marker marker = widget.getHitMarker(event);
        widget.publish(new DoubleClickEvent(widget, marker, ButtonState.getFromEvent(event), event.x, event.y));
    };

    /* MOUSE DOWN */
    private static final SafeSwtEventListener MOUSE_DOWN_LISTENER = (event) -> {
        SwtMarkers widget = (SwtMarkers) event.widget;
        // The marker is armed before publishing, so the selection event carries the marker that
        // later hit tests will prefer; a miss arms and publishes null.
        widget.armedMarker = widget.getHitMarker(event);
        widget.publish(new SelectionEvent(widget, widget.armedMarker));
    };

    /* MOUSE UP */
    private static final SafeSwtEventListener MOUSE_UP_LISTENER = (event) -> {
        // With the armed marker cleared, later hit tests fall back to scanning every rectangle.
        SwtMarkers widget = (SwtMarkers) event.widget;

        // reset
        widget.armedMarker = null;
    };

    /* MOUSE MOVE */
    private static final SafeSwtEventListener MOUSE_MOVE_LISTENER = (event) -> {
        SwtMarkers widget = (SwtMarkers) event.widget;
        // Every move publishes a hover with no marker, and only the hover listener below reports
        // an actual marker.
        widget.publish(new HoverEvent(widget, null));
    };

    /* MOUSE HOVER */
    private static final SafeSwtEventListener MOUSE_HOVER_LISTENER = (event) -> {
        SwtMarkers widget = (SwtMarkers) event.widget;
        if ((event.stateMask & SWT.BUTTON_MASK) == 0) { // only while no mouse button is pressed
            Marker marker = widget.getHitMarker(event);
            widget.publish(new HoverEvent(widget, marker));
        }
    };

    /* PAINT */
    private static final SafeSwtEventListener PAINT_LISTENER = (event) -> {
        if (event.count > 0) { // paint only last paint event
            return;
        }
        SwtMarkers widget = (SwtMarkers) event.widget;
        final Set<Map.Entry<Rectangle, NavigableSet<Marker>>> entrySet = widget.sets.entrySet();
        for (final Map.Entry<Rectangle, NavigableSet<Marker>> entry : entrySet) {
            final Rectangle r = entry.getKey();
            final NavigableSet<Marker> set = entry.getValue();
            if (set != null && !set.isEmpty()) {
                // A rectangle without a severity entry gets rank 3, which falls through the switch
                // to the diagnostic icon, as does any rank outside 0 to 2; rank 1, for example,
                // selects the warning icon.
                final int rank = widget.severities.getOrDefault(r, 3);
                Image image = widget.imageDiagnostic;
                switch (rank) {
                case 0:
                    image = widget.imageError;
                    break;
                case 1:
                    image = widget.imageWarning;
                    break;
                case 2:
                    image = widget.imageInfo;
                    break;
                }
                final ImageData dimension = image.getImageData();
                // The whole source image is scaled into a 16 by 16 square at the rectangle's
                // top-left corner, whatever size the icon file has.
                event.gc.drawImage(image, 0, 0, dimension.width, dimension.height, r.x, r.y, 16, 16);
                final int size = set.size();
                if (size >= 2) {// if more than one
                    // Sets of 2 to 99 markers show their count and larger sets show the infinity
                    // sign, so 5 markers draw "5" and 150 draw the sign; the text sits at x + 11,
                    // y - 1 over the icon's upper right with a transparent background.
                    final String s = size > 99 ? "\u221e" : Integer.toString(size);
                    event.gc.drawText(s, r.x + 11, r.y - 1, true);
                }
            }
        }

    };

    /* DISPOSE */
    private static final SafeSwtEventListener DISPOSE_LISTENER = (event) -> {
        /* local variables */
        final SwtMarkers widget = (SwtMarkers) event.widget;

        // region, font and images
        if (widget.getRegion() != null) {
            // The widget may have no region, so it is disposed only when one is set.
            widget.getRegion().dispose();
        }
        // The font and the four images are created by this widget, so it disposes them here; the
        // colors are system colors and are left alone.
        widget.font.dispose();
        widget.imageError.dispose();
        widget.imageWarning.dispose();
        widget.imageInfo.dispose();
        widget.imageDiagnostic.dispose();

        // Clearing releases the subscribers held by the disposed widget.
        widget.subscribers.clear();
    };

    /* Subscribers */
    private final Set<EventSubscriber> subscribers = new HashSet<>();

    /* Local */
    private final Map<Rectangle, NavigableSet<Marker>> sets = new ConcurrentHashMap<>();
    /**
     * Rank per rectangle as read by the paint listener: 0 error, 1 warning, 2 info, anything else
     * or missing diagnostic.
     */
    private final Map<Rectangle, Integer> severities = new ConcurrentHashMap<>();
    /**
     * Read only by getHitMarker to recheck the armed marker; callers keep it in step with the sets
     * map.
     */
    private final Map<Marker, Rectangle> markerBounds = new ConcurrentHashMap<>();
    /**
     * Initialized before the constructor body runs, using the display of the parent passed to
     * super.
     */
    private final Font font = new Font(getDisplay(), "Arial", 8, SWT.BOLD);

    /**
     * Set on mouse down and cleared on mouse up, so between the two a hit on its rectangle returns
     * it rather than the set's first marker.
     */
    private Marker armedMarker = null;
    private final Image imageError;
    private final Image imageWarning;
    private final Image imageInfo;
    private final Image imageDiagnostic;

    /**
     * Create a Markers widget.
     * 
     * @param parent
     *            The parent composite.
     * @param style
     *            SWT style bits.
     */
    public SwtMarkers(final Composite parent, final int style) {
        // The transparent style and transparent background let the icons paint over whatever lies
        // beneath the widget.
        super(parent, style | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
        super.setBackground(getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));

        /* Events */
        this.addListener(SWT.Paint, PAINT_LISTENER);
        this.addListener(SWT.MouseDoubleClick, MOUSE_DOUBLE_CLICK_LISTENER);
        this.addListener(SWT.MouseDown, MOUSE_DOWN_LISTENER);
        this.addListener(SWT.MouseUp, MOUSE_UP_LISTENER);
        this.addListener(SWT.MouseMove, MOUSE_MOVE_LISTENER);
        this.addListener(SWT.MouseHover, MOUSE_HOVER_LISTENER);
        this.addListener(SWT.Dispose, DISPOSE_LISTENER);

        /* init */
        this.setFont(font);
        this.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
        // Each icon yields its own image for this widget, which the dispose listener releases.
        this.imageError = ActionDescription.ICON_LIBRARY.getIcon("icons/annotations/error.png").createImage(true);
        this.imageWarning = ActionDescription.ICON_LIBRARY.getIcon("icons/annotations/warning.png")
                .createImage(true);
        this.imageInfo = ActionDescription.ICON_LIBRARY.getIcon("icons/annotations/information.png").createImage(true);
        this.imageDiagnostic = ActionDescription.ICON_LIBRARY.getIcon("icons/annotations/diagnostic.png")
                .createImage(true);
    }

    /**
     * Shortcut method to find the marker at the event location.
     * 
     * @param event
     *            The mouse event.
     * @return The armed marker if it is still hit, otherwise the first marker of the hit set, or null.
     */
    private Marker getHitMarker(final Event event) {
        // Check currently armed one first
        if (armedMarker != null) {
            // The armed marker wins only while the pointer is still inside its recorded rectangle.
            final Rectangle rect = markerBounds.get(armedMarker);
            if (rect != null && rect.contains(event.x, event.y)) {
                return armedMarker;
            }
        }
        for (final Map.Entry<Rectangle, NavigableSet<Marker>> entry : sets.entrySet()) {
            if (entry.getKey().contains(event.x, event.y)) {
                // Otherwise the first marker in the set's ordering stands for the whole rectangle.
                return entry.getValue().first();
            }
        }
        return null;
    }

    /**
     * Returns the internal bounds map for external bounds calculation.
     * 
     * @return Map of Marker to Rectangle bounds
     */
    public Map<Marker, Rectangle> getMarkerBounds() {
        // The live map is returned, not a copy, so callers' changes take effect on the next paint
        // and hit test.
        return markerBounds;
    }

    /**
     * Returns the internal marker sets map.
     * 
     * @return Map of Rectangle to NavigableSet of Markers
     */
    public Map<Rectangle, NavigableSet<Marker>> getMarkerSets() {
        // Also live; an entry with an empty or null set is skipped by paint.
        return sets;
    }

    /**
     * Returns the internal severities map.
     * 
     * @return Map of Rectangle to Integer severity
     */
    public Map<Rectangle, Integer> getMarkerSeverities() {
        // Also live; entries here pick the icon for the matching rectangle in the sets map.
        return severities;
    }

    @Override
    public Set<EventSubscriber> getSubscribers() {
        return subscribers;
    }
}
