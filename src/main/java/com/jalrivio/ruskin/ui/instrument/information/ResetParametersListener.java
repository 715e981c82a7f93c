/*
 * On a Reset click, tells the model's temporary parameter set to reset its instrument parameters,
 * then calls the given update listener so the view reloads the values from the model.
 */
package com.jalrivio.ruskin.ui.instrument.information;

import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class ResetParametersListener extends SelectionAdapter {

  private final ClientL2Model instrument;

  private final InstrumentUpdateListener updateListener;

  public ResetParametersListener(final ClientL2Model instrument, final InstrumentUpdateListener updateListener) {
    this.instrument = instrument;
    this.updateListener = updateListener;
  }

  @Override
  public void widgetSelected(final SelectionEvent event) {
    instrument.getTemporaryParameters().resetInstrumentParameters();
    // The update has to come after the reset, or the view would reload the values from before it.
    updateListener.update();
  }

}
