/*
 * Callback receiving InstrumentWarning objects; ClientModel implements it with no body.
 */
package com.jalrivio.ruskin.ui.core;

public interface InstrumentWarningListener {

  public void instrumentWarning(InstrumentWarning warning);

}
