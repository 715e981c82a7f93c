/*
 * On a Save click, has the model save its parameters, posts an InstrumentParametersChangedEvent
 * with the instrument and its current parameter set, then records a new L2Parameters built from
 * that set as the set's original parameters.
 */
package com.jalrivio.ruskin.ui.instrument.information;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentParametersChangedEvent;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class WriteParametersListener extends SelectionAdapter {

  private final ClientL2Model instrument;

  public WriteParametersListener(final ClientL2Model instrument) {
    this.instrument = instrument;
  }

  @Override
  public void widgetSelected(final SelectionEvent event) {
    instrument.saveParameters();
    // The event goes through EventManager.async, so its handlers may run after this method returns
    // and after the original parameters below are replaced.
    EventManager.async(new InstrumentParametersChangedEvent(instrument, instrument.getParameters()));

    /*
     * The just saved parameters become the new original parameters.
     */
    final L2Parameters savedParameters = instrument.getParameters();
    // The original is a separate L2Parameters instance built from the saved set, not the set
    // itself.
    savedParameters.setOriginalParameters(new L2Parameters(savedParameters));
  }

}
