/*
 * Requests a new layout of the source control on every segment event, leaving the event's segments
 * unchanged.
 */
package com.jalrivio.ruskin.ui.swt.listeners;

import org.eclipse.swt.events.SegmentEvent;
import org.eclipse.swt.events.SegmentListener;
import org.eclipse.swt.widgets.Control;

public class DynamicTextResizingListener implements SegmentListener
{
    @Override
    public void getSegments(SegmentEvent event)
    {
        Control control = (Control) event.widget;
        control.requestLayout();
    }
}
