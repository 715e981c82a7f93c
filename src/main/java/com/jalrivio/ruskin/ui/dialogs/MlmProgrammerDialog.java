/*
 * Drives a dialog that programs one MLM device per serial number. A valid six-character serial
 * typed into the text field starts programDevice, which runs an MlmProgrammer on its own thread
 * through programTask and shows a progress bar sized for the chosen type. The methods marked
 * @Subscribe take progress and failure events; progress increments add up until the bar reaches
 * its maximum, then the task's result is shown and the dialog resets for the next serial. Both the
 * cancel button and closing the window cancel programTask, but only closing also disposes
 * eventManager.
 */
package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.api.instrument.SerialNumber;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.ui.MlmProgramFailureEvent;
import com.jalrivio.ruskin.common.events.ui.MlmProgramUpdateProgressEvent;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.mlm.MlmProgrammer;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.listeners.IntegerValueListener;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRDialog;
import com.jalrivio.ruskin.ui.widgets.RBRProgressBar;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

public class MlmProgrammerDialog extends RBRDialog {

  private static final Logger LOG = Logger.getLogger(MlmProgrammerDialog.class);
  private final EventManager eventManager = new EventManager(this);
  private Combo transportCombo;
  private Combo mlmTypeCombo;
  private Text serialNumberText;
  private ProgressBar progressBar;
  /**
   * Holds the most recent run, so the cancel and completion paths act on it; null until the first
   * run starts.
   */
  private FutureTask<String> programTask;

  /**
   * Used as the progress bar maximum for each type; completion is detected only when the summed
   * increments equal this exactly.
   */
  private static final int HEM_TOTAL_PROGRESS_MILLIS = 63300;
  private static final int SSM_TOTAL_PROGRESS_MILLIS = 18300;

  private static final String HEM = "HEM";
  private static final String SSM = "SSM";

  /**
   * Starts programming as soon as the field holds six characters that SerialNumber accepts; typing
   * "12345" does nothing, and a valid sixth character starts a run.
   */
  private class SerialNumberListener implements ModifyListener {
    @Override
    public void modifyText(ModifyEvent e) {
      String serial = serialNumberText.getText();
      if ((serial.length() == 6) && SerialNumber.isValid(serial)) {
        programDevice();
      }
    }
  }

  /**
   * The order here is also the combo's item order, so getDeviceType can map a selection index
   * straight back to a type.
   */
  private static final String[] TYPES = { SSM, HEM };

  private MlmProgrammerDialog() {
    super("MLM Programming Tool");
  }

  public static MlmProgrammerDialog getDialog() {
    return new MlmProgrammerDialog();
  }


  @Override
  protected void buttonPressed(int buttonId) {
    if (buttonId == 8) {
      Optional.ofNullable(programTask).ifPresent(task -> task.cancel(true));
      resetDialog();
    }
  }

  @Override
  public void cancelPressed() {
    Optional.ofNullable(programTask).ifPresent(task -> task.cancel(true));
    eventManager.dispose();
    super.cancelPressed();
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, 8, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite dialogArea = (Composite) super.createDialogArea(parent);
    getShell().setMinimumSize(450, 100);
    transportCombo = RBRCombo.get(dialogArea, "Port", getTransportNames());
    mlmTypeCombo = RBRCombo.get(dialogArea, "Type", TYPES);
    serialNumberText = RBRText.get(dialogArea, "Serial", "", new IntegerValueListener(), new SerialNumberListener());
    serialNumberText.forceFocus();
    progressBar = RBRProgressBar.get(dialogArea);
    progressBar.setVisible(false);
    return dialogArea;
  }

  private String getDeviceType() {
    return TYPES[mlmTypeCombo.getSelectionIndex()];
  }

  private int getMaximumProgressForDevice(String type) {
    // Any type other than HEM gets the SSM maximum.
    return (type.equals(HEM)) ? HEM_TOTAL_PROGRESS_MILLIS : SSM_TOTAL_PROGRESS_MILLIS;
  }

  private String getSerialId() {
    return serialNumberText.getText();
  }

  private String[] getTransportNames() {
    return RBRManager.getInstance().getTransportNames();
  }

  private String getPortName() {
    return transportCombo.getItem(transportCombo.getSelectionIndex());
  }

  @Subscribe
  public void handleProgramFailure(MlmProgramFailureEvent event) {
    UserNotification.error("MLM programming error",
        String.format("%s%n%n%s", event.getMessage(), "Please power cycle the device and try again."));
    resetDialog();
  }

  @Override
  protected void handleShellCloseEvent() {
    // Sends closing the window through the same cancel path, so a run is never left going after
    // the dialog closes.
    cancelPressed();
  }

  protected void programDevice() {
    Callable<String> callable = new MlmProgrammer(getPortName(), getDeviceType(), getSerialId());
    programTask = new FutureTask<>(callable);
    new Thread(programTask, "MLM Programmer - " + getPortName()).start();
    // Disabling the field keeps further edits from starting a second run until resetDialog enables
    // it again.
    serialNumberText.setEnabled(false);
    progressBar.setMaximum(getMaximumProgressForDevice(getDeviceType()));
    progressBar.setVisible(true);
  }

  private void resetDialog() {
    progressBar.setSelection(0);
    progressBar.setVisible(false);
    serialNumberText.setEnabled(true);
    // Selecting the old serial lets the next one be typed straight over it.
    serialNumberText.forceFocus();
    serialNumberText.selectAll();
  }

  @Subscribe
  public void updateProgressBar(MlmProgramUpdateProgressEvent event) {
    // Returns early if the bar has not been created or its widgets are already gone.
    if ((progressBar == null) || progressBar.isDisposed()) return;
    int currentProgress = progressBar.getSelection();
    progressBar.setSelection(currentProgress + event.getProgress());
    // For HEM, increments summing to 63300 trigger this; get() then returns the task's result or
    // throws its failure.
    if (progressBar.getSelection() == progressBar.getMaximum()) {
      try {
        UserNotification.info("MLM programming complete", "INFO: " + programTask.get());
      } catch (InterruptedException e) {
        // Restores the interrupt flag instead of swallowing it.
        Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
        LOG.error(e.getMessage());
        UserNotification.error("MLM programming error", e.getMessage());
      } finally {
        // Runs on success, failure and interruption alike, so the dialog is always ready for
        // another serial.
        resetDialog();
      }
    }
  }
}
