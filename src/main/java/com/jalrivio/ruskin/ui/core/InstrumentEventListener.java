/*
 * Callback interface that delivers InstrumentEvent objects to a listener.
 */
package com.jalrivio.ruskin.ui.core;

public interface InstrumentEventListener {

  public void instrumentEvent(InstrumentEvent instrumentEvent);
}
