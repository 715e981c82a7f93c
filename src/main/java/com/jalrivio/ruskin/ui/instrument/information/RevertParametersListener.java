/*
 * On an Undo click, has the model reset its temporary parameters, then calls the given update
 * listener so the displayed fields are rewritten from the reset model.
 */
package com.jalrivio.ruskin.ui.instrument.information;

import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class RevertParametersListener extends SelectionAdapter {

  private final ClientL2Model            instrument;

  private final InstrumentUpdateListener updateListener;

  public RevertParametersListener(final ClientL2Model instrument, final InstrumentUpdateListener updateListener) {
    this.instrument = instrument;
    this.updateListener = updateListener;
  }

  @Override
  public void widgetSelected(final SelectionEvent event) {
    instrument.resetTemporaryParameters();
    // Called second, so the refreshed view reads the values after the reset.
    updateListener.update();
  }

}
