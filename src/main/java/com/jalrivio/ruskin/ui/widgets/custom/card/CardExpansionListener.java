package com.jalrivio.ruskin.ui.widgets.custom.card;

import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * This class determines the card expansion, if it's either clicked directly, or it's header is clicked. 
 */
public class CardExpansionListener extends MouseAdapter {

    /**
     * Minimum number of pixels that the mouse has to be dragged (on a component) so it's not considered as a selection.
     */
    private static final int DRAG_THRESHOLD = 5;

    /**
     * A field to determine the initial point of mouseDown. 
     */
    private Point dragStart = null;

    /**
     * The card that is getting expanded. 
     */
    private final Card card;

    /**
     * Creates the expansion listener for the specified card. 
     * @param card The card which has expansion styling.
     */
    public CardExpansionListener(Card card) {
        this.card = card;
    }

    /**
     * The mouse is down. Capture the position for the drag end event. 
     */
    @Override
    public void mouseDown(MouseEvent event) {
        dragStart = new Point(event.x, event.y);
    }

    /**
     * The mouse button has been released. This is where we expand the card, but only if there has not been any dragging. 
     */
    @Override
    public void mouseUp(MouseEvent event) {
        // A mouse up with no matching down on this listener, for example after a press that began
        // elsewhere, is ignored.
        if (dragStart == null) {
            return;
        }
        
        int dx = Math.abs(event.x - dragStart.x);
        int dy = Math.abs(event.y - dragStart.y);

        // Both axes must stay under 5 pixels. Movement of 5 or more on either axis counts as a
        // drag, and the card is not toggled.
        if (dx < DRAG_THRESHOLD && dy < DRAG_THRESHOLD) {
            boolean expanded = ! card.isExpanded();
            card.setExpanded(expanded);

            if (expanded) {
                // Expanding adds the body through the subclass hook; collapsing disposes
                // everything except the header section.
                card.addExpandedBody();
            } else {
                card.removeExpandedContent();
            }

            card.requestLayout();

            /*
             * Manually notify the ScrolledComposite this card resides in, so it's updated. 
             * This is needed because we throw away all the expanded content and don't care about it anymore if we're collapsing, so there's no way for the ScrolledComposite to know.
             * 
             * If the card's parent doesn't immediately implement ScrolledComposite, we just keep traversing up the composites, until we hit one that does, and notify it.
             */
            Composite temp = card.getParent();

            // Climbs the parent chain until it reaches the first ScrolledComposite or a disposed
            // or null parent. Only the nearest ScrolledComposite is notified.
            while (WidgetUtilities.isAccessible(temp)) {
                if (temp instanceof ScrolledComposite) {
                    temp.notifyListeners(SWT.Resize, new Event());
                    break;
                }

                temp = temp.getParent();
            }
        }

        // Cleanup. 
        dragStart = null;
    }
}
