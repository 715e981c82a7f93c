/*
 * Event object with a public flag that marks instrument access.
 */
package com.jalrivio.ruskin.ui.core;

public class InstrumentEvent {

  public boolean accessing = false;
}
