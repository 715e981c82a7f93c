package com.jalrivio.ruskin.ui.gen4.oph;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Re-validates when any foil input changes so Apply can be enabled/disabled live.
 */
class FoilFieldChangeListener implements ModifyListener {

  private final Runnable callback;

  /**
   * Creates a listener that invokes the supplied callback whenever a foil input's text changes.
   *
   * @param callback The revalidation callback to run on every modification.
   */
  protected FoilFieldChangeListener(Runnable callback) {
    // Runs synchronously on every keystroke, on the UI thread that delivers the modify event.
    this.callback = callback;
  }

  @Override
  public void modifyText(ModifyEvent event) {
    callback.run();
  }

}
