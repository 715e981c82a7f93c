/*
 * SWT typed event that carries the scrollable object whose display changed, plus a change kind.
 */
package com.jalrivio.ruskin.ui.scrolling.core.event;

import com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Event;

public class DisplayChangeEvent extends TypedEvent {
  private static final long serialVersionUID = 5254766789982676360L;

  private final IScrollableObject           sco;

  private final DisplayChangeEventType      type;

  /**
   * Built without a kind, the event is tagged GENERAL, so listeners never see a null type from
   * this constructor.
   */
  public DisplayChangeEvent(Event e, IScrollableObject object) {
    super(e);

    sco = object;
    type = DisplayChangeEventType.GENERAL;
  }

  public DisplayChangeEvent(Event e, IScrollableObject object, DisplayChangeEventType eventType) {
    super(e);

    sco = object;
    type = eventType;
  }

  public IScrollableObject getSco() {
    return sco;
  }

  public DisplayChangeEventType getType() {
    return type;
  }

}
