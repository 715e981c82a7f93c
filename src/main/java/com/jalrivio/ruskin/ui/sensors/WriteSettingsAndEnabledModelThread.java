/*
 * Runnable that writes the model's description to the instrument and, when enabling is allowed and
 * the write succeeds, flips logging relative to the state it was given. After that it clears the
 * writing flag, notifies instrument-change listeners of a start/stop change, and posts an
 * asynchronous stream-status event. Any exception is shown to the user and logged.
 */
package com.jalrivio.ruskin.ui.sensors;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentStreamStatusChangedEvent;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.apache.log4j.Logger;

public class WriteSettingsAndEnabledModelThread implements Runnable{

  private final Logger      LOG                = Logger.getLogger(WriteSettingsAndEnabledModelThread.class);
  private ClientL2Model model;
  private InstrumentState loggingstate;
  private boolean enable;
  
  public WriteSettingsAndEnabledModelThread(ClientL2Model model, InstrumentState state, boolean enable){
    this.model = model;
    this.loggingstate = state;
    this.enable = enable;
  }
  
  @Override
  public void run() {
    
    try {
      LOG.info("Writing stuff");
      model.setIsWritingParameters(true);
      // Logging changes only when the write returns true and enable is set; with a captured state
      // that is not enabled, this turns logging on.
      if (model.writeDescriptionToLogger() && enable) {
        model.setLoggingEnabled(!loggingstate.isEnabled());
      }
      model.setIsWritingParameters(false);
      model.notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE, true);
      EventManager.async(new InstrumentStreamStatusChangedEvent(this, model.getSerialID(), model.isStreamingEnabled()));
      LOG.info("FINISHED writing stuff");
    }
    catch (Exception e) {
      UserNotification.error("", e.getMessage());
      LOG.error("Problem: "+e.getMessage());
    }
    // Runs after both the success and the failure paths, so the writing flag is always left false.
    model.setIsWritingParameters(false);
  }
}
