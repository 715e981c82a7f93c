/*
 * Kinds of display change; each constant holds one mutable value, shared by every event using it.
 */
package com.jalrivio.ruskin.ui.scrolling.core.event;

public enum DisplayChangeEventType {
  GENERAL,

  RESET,

  H_RANGE_CHANGED,

  V_RANGE_CHANGED,

  CHANNEL,

  CURSOR,

  KEY,

  RAW_TOGGLE;

  private Object value;

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
