package com.jalrivio.ruskin.ui.widgets.custom.card.schedule;

import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Listens in on the {@link SWT#MouseDown} of widgets and assumes that clicking the {@link
 * ScheduleCard} will select the schedule.
 *
 * <p>All other widgets, e.g. buttons or checkboxes, will handle the event normally.
 */
public class ScheduleSelectionFilterListener implements Listener {

  private final ScheduleCard card;

  public ScheduleSelectionFilterListener(ScheduleCard card) {
    this.card = card;
  }

  @Override
  public void handleEvent(Event event) {
    // Only left-button presses may select a schedule.
    if (event.type != SWT.MouseDown || event.button != 1) {
      return; // Only left mouse button clicks
    }
    // An already selected schedule is not selected again, and a disposed card is skipped.
    if (WidgetUtilities.isAccessible(card) && !card.isScheduleSelected()) {
      Rectangle bounds = card.getPaintedBounds();
      // The click point is turned into card coordinates so clicks outside the painted area do
      // nothing.
      if (!bounds.contains(getRealtiveCoordinates(event))) {
        return;
      }
      card.selectSchedule();
    }
  }

  private Point getRealtiveCoordinates(Event event) {
    // Event coordinates are relative to the widget that got the event; other controls are mapped
    // through display coordinates.
    if (event.widget == card) {
      return new Point(event.x, event.y);
    }
    if (event.widget instanceof Control) {
      Control control = (Control) event.widget;
      Point displayPoint = control.toDisplay(event.x, event.y);
      return card.toControl(displayPoint);
    }
    // A widget that is not a Control has its coordinates treated as display coordinates.
    return card.toControl(event.x, event.y);
  }
}
