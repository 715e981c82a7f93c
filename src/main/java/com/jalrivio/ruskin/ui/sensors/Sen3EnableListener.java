/*
 * Selection handler for an instrument enable control that either stops logging or writes the
 * configuration and possibly starts logging. On each click it disables the clicked control and
 * takes one of two paths. If this listener is an enabling one and the instrument already reports
 * enabled, logging is switched off. Otherwise the data format is reset and settings are written
 * through WriteSettingsAndEnabledModelThread, which runs under a busy cursor. Instrument errors
 * are logged and shown to the user in a dialog rather than rethrown.
 */
package com.jalrivio.ruskin.ui.sensors;

import com.jalrivio.ruskin.common.calibration.CalibrationAutomationProcess;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class Sen3EnableListener extends SelectionAdapter {
  private static final Logger        LOG       = Logger.getLogger(Sen3EnableListener.class);

  protected final ClientL2Model      instrument;

  /**
   * Passed on to the write runnable, where it decides whether logging may be toggled after a
   * successful write.
   */
  protected boolean                  enable;

  private CalibrationAutomationProcess automatedCalibration;

  public Sen3EnableListener(ClientL2Model instrument, boolean enable) {
    this.instrument = instrument;
    this.enable = enable;

    this.automatedCalibration = new CalibrationAutomationProcess(instrument);
  }

  /**
   * A fatal error reading state is reported and treated as not enabled, which sends a click down
   * the write path.
   */
  protected boolean isEnabled() {
    try {
      return instrument.getInstrumentState().isEnabled();
    }
    catch (RBRFatalException e) {
      LOG.error(e.getMessage());
      notifyUser(e);
      return false;
    }
  }

  /**
   * The dialog message is the failure text, a blank line, and then the exception message.
   */
  protected static void notifyUser(Exception e) {
    MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Sen3EnableListener_Warning, String
        .format("%s%n%n%s", Messages.Sen3EnableListener_Enable_Failure_Message, e.getMessage())); //$NON-NLS-1$
  }

  protected void runCalibration() {
    if (this.automatedCalibration == null) {
      return;
    }

    this.automatedCalibration.runCalibration();

  }

  /**
   * A failure to stop is reported but not rethrown, so the control is still re-enabled afterwards.
   */
  protected void stopInstrument() {
    try {
      instrument.setLoggingEnabled(false);
    }
    catch (RBRInstrumentException e) {
      LOG.error(e.getMessage());
      notifyUser(e);
    }

  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    Control widget = (Control) event.widget;
    // The control is disabled so it cannot fire again while the work below runs.
    widget.setEnabled(false);

    if (enable && isEnabled()) {
      this.stopInstrument();      
    }
    else {
      // Clearing the data format before the write makes the settings go out with format NONE.
      instrument.setNewDataFormat(L2DataFormat.NONE);
      this.writeSettingsToLogger();
    }

    // BusyIndicator.showWhile runs its runnable on the calling thread, so the control comes back
    // only after the write has finished.
    widget.setEnabled(true);
  }

  public void writeSettingsToLogger() {
    try {
      instrument.setIsWritingParameters(true);      
      // Bleaching and streaming cannot be on together. The write is refused, and the writing flag
      // set above is cleared on this path.
      if (instrument.isBleachingEnabled() && instrument.isStreamingEnabled()) {
        UserNotification.errorWithConfirmation(
            String.format("%s is enabled", Messages.ConfigurationPage_BLEACHING_LABEL), String.format("Disable %s before enabling the %s.", Messages.ConfigurationPage_BLEACHING_LABEL, "Streaming"));
        instrument.setIsWritingParameters(false);
      }
      else {
        instrument.setIsWritingParameters(true);             
        LOG.info(Messages.Sen3EnableListener_Writing_Settings);
        // The state is captured here and used by the runnable to decide which way to toggle
        // logging.
        BusyIndicator.showWhile(Display.getDefault(), new WriteSettingsAndEnabledModelThread(instrument, instrument.getInstrumentState(), enable));
      }
    }
    catch (InstrCommException e) {
      // A communication failure clears the writing flag before the user is told about it.
      LOG.error(e.getMessage(), e);
      instrument.setIsWritingParameters(false);
      notifyUser(e);
    }
    catch (RBRFatalException e) {
      LOG.error(e.getMessage());
      notifyUser(e);
    }
  }  
}
