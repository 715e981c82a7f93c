package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.data.configuration.json.JSONFileSaveDialog;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.factory.listeners.ValidateCalibrationListener;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVScheduleControlWidget;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.Time;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * Form page that configures a logger and shows its state. It listens to the instrument's property
 * changes and refreshes the page on each one.
 */
public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener
{

  private static final String DEPLOYMENT_ALLOWED_TOOLTIP = Messages.L2SetupTab_DEPLOYMENT_ALLOWED_TOOLTIP;

  private static final String DEPLOYMENT_DENIED_TOOLTIP = Messages.L2SetupTab_DEPLOYMENT_DENIED_TOOLTIP;
  private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);

  private static final String START_LOGGING = Messages.InstrumentSchedulePage_START_LOGGING;
  private static final String STOP_LOGGING = Messages.InstrumentSchedulePage_STOP_LOGGING;

  private static final String SAMPLING_PAUSE = Messages.ConfigurationPage_PAUSE_BUTTON_LABEL;
  private static final String SAMPLING_RESUME = Messages.ConfigurationPage_RESUME_BUTTON_LABEL;

  private Composite buttonComposite;
  private Button downloadButton;
  private Button enableInstrumentButton;
  private Button pauseResumeButton;
  private Canvas endTimeCanvas;
  private DateTime factoryEndLoggingDate;

  private DateTime factoryEndLoggingTime;
  private Composite lastConfigButtonComposite;
  private long memInUse;
  private Canvas memoryCanvas;
  private long memoryCapacity;
  private Composite parent;
  private Button retrieveStoredConfigurationButton;
  private ISamplingControl samplingControls;
  private ValveControlWidget valveControlWidget;
  private UVScheduleControlWidget uvScheduleControlWidget;

  private class VoltageSensorSelectionListener extends SelectionAdapter
  {

    @Override
    public void widgetSelected(SelectionEvent e)
    {
      populateVoltageChannelDetails();
      update();
    }
  }

  private class SynchroniseUTCListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent event)
    {
      synchronizeTime(ClockSync.UTC);
    }
  }

  private class StoreTemplateListener extends SelectionAdapter
  {

    @Override
    public void widgetSelected(final SelectionEvent e)
    {
      // Hardware modules are set up first, so the factory descriptions passed to the dialog are
      // filled in.
      if (!instrument.getFactoryModel().hasSetupHWModules())
      {
        instrument.getFactoryModel().setupInterrogatedModules();
      }

      final L2Description description = instrument.getDescription();
      final Shell shell = new Shell(Display.getDefault().getActiveShell());
      final JSONFileSaveDialog dialog = new JSONFileSaveDialog(shell, description,
          instrument.getFactoryModel().getDescription(), instrument.getFactoryModel().getSFDescription());
      dialog.open();
    }
  }

  private class StartLoggingNowListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      // Each click toggles start-now. update() then refreshes the start widgets to match.
      instrument.setStartNow(!instrument.getStartNow());
      update();
    }
  }

  class SerialModeListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      instrument.setSerialMode(L2SerialMode.getMode(serialModeCombo.getText()));
    }
  }

  private class SamplingTypeListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      // The combo's selection index is used directly as an index into getAvailableSamplingModes(),
      // so both must list modes in the same order.
      instrument.setSamplingMode((SamplingMode) instrument.getAvailableSamplingModes().get(((Combo) e.getSource()).getSelectionIndex()));
      // Sampling controls are rebuilt for the new mode before the gate options are repopulated.
      createSamplingControls(samplingComposite);
      populateGateOptions();
    }
  }

  private class ConfigureForShipmentListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      instrument.configureForShipment();
    }
  }

  private final SamplingTypeListener samplingTypeListener = new SamplingTypeListener();
  private Group scheduleGroup;

  private boolean isPowerCompositeExpanded = false;
  private Combo serialBuadCombo;
  private Combo serialModeCombo;
  private final SerialModeListener serialModeListener = new SerialModeListener();
  private boolean settingUpDownload = false;
  private Composite startDateTimeComposite;
  private DateTime startLoggingDate;
  private Label startLoggingMessage;
  private Button startLoggingNowButton;
  private final StartLoggingNowListener startLoggingNowListener = new StartLoggingNowListener();
  private DateTime startLoggingTime;
  private InstrumentState state;
  private Canvas statusCanvas;
  private Combo storageCombo;
  private Button syncLocalButton;
  private Button syncUTCButton;

  private long time;
  private Label userFeedback;
  private Combo voltageChannelCombo;
  private Text voltageChannelCurrentTextBox;
  private Spinner voltageChannelLatencySpinner;
  private final ConfigureForShipmentListener configureForShipmentListener = new ConfigureForShipmentListener();
  private final ValidateCalibrationListener validateCalibrationListener = new ValidateCalibrationListener(instrument);

  private final SelectionAdapter utcSyncListener = new SynchroniseUTCListener();
  private final StoreTemplateListener storeTemplateListener = new StoreTemplateListener();
  private final VoltageCurrentTextBoxListener voltageCurrentTextBoxListener = new VoltageCurrentTextBoxListener();
  private final VoltageLatencySpinnerListener voltageLatencySpinnerListener = new VoltageLatencySpinnerListener();
  private final VoltageSensorSelectionListener voltageSensorSelectionListener = new VoltageSensorSelectionListener();

  private Combo wifiCombo;
  private Label wifiWarning;
  private Button configureForShipmentButton;

  final DecimalFormat decimalFormat = new DecimalFormat("0.0");

  private final EventManager eventManager = new EventManager(this);
  


  private void updateStartLoggingTimeFromWidget() {
    // Notifications stay suppressed while start and end times are recomputed, so the intermediate
    // setters don't each fire a page refresh.
    instrument.suppressNotifications(true);
    // The widget can hold a date later than the logger can store, so the start time is capped at
    // TimeUtils.getMaximumLoggerTime().
    final long start = Math.min(TimeUtils.getMaximumLoggerTime(), Time.getSwtDateTime(startLoggingDate, startLoggingTime, instrument.getOffsetFromUtc()));
    LOG.info("Setting start time: " + TimeUtils.formatInstantWithOffset(start, instrument.getOffsetFromUtc()));
    instrument.setDeploymentStartTime(start);
    updateLoggingEndDateTime();
    update();
    instrument.suppressNotifications(false);
  }

  private void updateEndLoggingTimeFromWidget() {
    instrument.suppressNotifications(true);
    // The end time is forced to a whole minute before it is read, e.g. 14:32:47 becomes 14:32:00.
    factoryEndLoggingTime.setSeconds(0);
    final long endtime = Time.getSwtDateTime(factoryEndLoggingDate, factoryEndLoggingTime, instrument.getOffsetFromUtc());
    instrument.setDeploymentEndTime(endtime);
    LOG.info("Factory setting end time: " + TimeUtils.formatInstantForUTC(endtime));
    updateLoggingEndDateTime();
    update();
    instrument.suppressNotifications(false);
  }

  public void moveValvePosition(String selectedPosition)
  {
    String loggerPosition = ValveParameters.uiPositionToLoggerPosition(selectedPosition);
    // The move is marked in progress and manual moves are blocked before the job starts, so a
    // second move can't be requested while one is pending.
    instrument.getValveParameters().setManualMoveInProgress(true, loggerPosition);
    valveControlWidget.setManualPositionAllowed(false);
    valveControlWidget.setStatus(instrument.getValveParameters().getStatus());

    Job job = new Job("Move valve")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        try
        {
          String position = instrument.moveValvePosition(loggerPosition);
          instrument.getValveParameters().setCurrentPosition(position);
        }
        catch (RBRInstrumentException e)
        {
          LOG.error(e.getMessage(), e);
        }
        // OK is returned even when the move throws. The done listener therefore always clears the
        // in-progress flag and re-enables manual moves, and a failure shows only in the log.
        return Status.OK_STATUS;
      }
    };

    job.addJobChangeListener(new JobChangeAdapter()
    {
      public void done(IJobChangeEvent event)
      {
        if (event.getResult() == Status.OK_STATUS)
        {
          instrument.getValveParameters().setManualMoveInProgress(false, loggerPosition);
          // done() runs on the job's thread, so widget updates are posted to the UI thread.
          Display.getDefault().asyncExec(() ->
          {
            valveControlWidget.setCurrentPosition(instrument.getValveParameters().getPosition());
            valveControlWidget.setManualPositionAllowed(true);
            valveControlWidget.setStatus(instrument.getValveParameters().getStatus());
          });
        }
      }
    });

    // As a system job it is not listed in the progress UI.
    job.setSystem(true);
    job.schedule();
  }

  private void activateUVAntifouling(boolean activate)
  {
    Job job = new Job("Activate UV")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        try
        {
          String status = instrument.switchUVAntifoulingLeds(activate);
          instrument.getUVAntifoulingParameters().setStatus(status);
        }
        catch (RBRInstrumentException e)
        {
          LOG.error(e.getMessage(), e);
        }
        // OK is returned even on failure, so the widget is always refreshed from whatever status
        // the parameters hold.
        return Status.OK_STATUS;
      }
    };

    job.addJobChangeListener(new JobChangeAdapter()
    {
      public void done(IJobChangeEvent event)
      {
        if (event.getResult() == Status.OK_STATUS)
        {
          Display.getDefault().asyncExec(() ->
          {
            uvScheduleControlWidget.setIsActive(instrument.getUVAntifoulingParameters().isActive());
          });
        }
      }
    });

    job.setSystem(true);
    job.schedule();
  }

  /**
   * Checks whether the application runs on Windows.
   */
  static public boolean isWindows()
  {
    return RuntimeOptions.isWindows();
  }

  public ConfigurationPage(final FormEditor editor, final String id, final String title,
      final ClientL2Model instrument)
  {
    super(editor, id, title, instrument);
    try
    {
      state = instrument.getInstrumentState();
    }
    catch (RBRInstrumentException e)
    {
      LOG.error(e.getMessage());
      // If the state query fails, the state falls back to UNKNOWN, so it is never null after
      // construction.
      state = L2State.UNKNOWN;
    }

    instrument.addPropertyChangeListener(this);
    // FLOOR keeps the one-decimal display from rounding up, e.g. 9.99 shows as "9.9", not "10.0".
    decimalFormat.setRoundingMode(RoundingMode.FLOOR);
  }

  @Override
  public void dispose()
  {
    // Stop listening before disposal, so instrument events no longer call update() on this page.
    instrument.removePropertyChangeListener(this);
    if (samplingControls != null)
      samplingControls.dispose();

    eventManager.dispose();
    super.dispose();
  }



  private void redrawCanvases()
  {
    statusCanvas.redraw();
    memoryCanvas.redraw();
    endTimeCanvas.redraw();
  }

  private void populateSyncButtons()
  {
    syncLocalButton
        .setEnabled(!state.isEnabled() && !instrument.isDownloading());
    syncUTCButton
        .setEnabled(!state.isEnabled() && !instrument.isDownloading());
  }

  private void populateStartTimeWidgets()
  {
    if (startLoggingMessage == null)
    {
      startLoggingNowButton.setSelection(instrument.getStartNow());
      startLoggingDate
          .setEnabled(!state.isEnabled() && !instrument.isDownloading() && !instrument.getStartNow());
      startLoggingTime
          .setEnabled(!state.isEnabled() && !instrument.isDownloading() && !instrument.getStartNow());
      startLoggingNowButton
          .setEnabled(!state.isEnabled() && !instrument.isDownloading());
    }
  }

  private long getMemoryInUse()
  {
    try
    {
      return instrument.getMemoryUsed();
    }
    catch (RBRInstrumentException e)
    {
      LOG.error(e.getMessage());
    }
    // A failed read reports zero memory in use, so populate() carries on instead of aborting.
    return 0;
  }

  private boolean isInstrumentPowerAlwaysOn()
  {
    return instrument.isPowerAlwaysOn();
  }

  private void populateButtons()
  {
    Deployment deployment = instrument.getDeployment();
    downloadButton.setEnabled(canEnableDownloadButton());
    retrieveStoredConfigurationButton.setEnabled(deployment != null && enableWidget());
    String tooltip = deployment != null ? DEPLOYMENT_ALLOWED_TOOLTIP : DEPLOYMENT_DENIED_TOOLTIP;
    // getToolTipText() may be null before the first call. The tooltip is only reset when it
    // differs from the current one.
    if ((retrieveStoredConfigurationButton.getToolTipText() == null) || !retrieveStoredConfigurationButton.getToolTipText().equals(tooltip))
    { 
      retrieveStoredConfigurationButton.setToolTipText(tooltip);
      lastConfigButtonComposite.setToolTipText(tooltip);
    }

  }

  private void populateOptionWidgets()
  {
    if (!instrument.supportsOptionWidgets())
      return;

    poplulateRealtimeWidgets();
    populateSerialWidgets();
    populateWifiWidgets();
    populateStorageWidgets();

  }

  @Override
  public void populate()
  {
    // Nothing is refreshed once the page is disposed or while it is not the active page.
    if (parent.isDisposed() || !isActive())
      return;

    // Memory figures are refreshed before the canvases are redrawn below.
    memoryCapacity = instrument.getMemoryCapacity();
    memInUse = getMemoryInUse();
    updateLoggingStartDateTime();
    updateLoggingEndDateTime();
    redrawCanvases();
    updateEnableButton();
    populateSyncButtons();
    populateStartTimeWidgets();
    populateButtons();
    populateSamplingWidgets();
    populateOptionWidgets();
    updateGateWidgetSelection();
    populatePowerWidgets();
    populateRangingChannels();
    populateVoltageChannels();
    populateAuxiliarySerialDetails();
    populateParosChannelParameters();
    populateValveControlDetails();
    update();
  }

  @Override
  public void propertyChange(PropertyChangeEvent event)
  {
    update();
  }


  @Override
  public void updatedSamplingPeriod()
  {
  }

  public void updateEnableButton()
  {
    if ((enableInstrumentButton == null) || enableInstrumentButton.isDisposed())
      return;

    // A simulated instrument can never start logging. The button stays disabled and labelled
    // Start.
    if (instrument.isSimulated())
    {
      enableInstrumentButton.setText(START_LOGGING);
      enableInstrumentButton.setEnabled(false);
      updatePauseResumeWidgets();
      return;
    }

    // While a download is being set up or running on a stopped logger, the button is disabled but
    // still labelled by the logging state.
    if (settingUpDownload || (!state.isEnabled() && instrument.isDownloading()))
    {
      enableInstrumentButton.setEnabled(false);
      enableInstrumentButton.setText(state.isEnabled() ? STOP_LOGGING : START_LOGGING);

    }
    else if (state.isErasing() || instrument.isWritingParameters())
    {
      enableInstrumentButton.setEnabled(false);
      enableInstrumentButton.setText(STOP_LOGGING);
    }
    else
    {
      if (state.isEnabled())
      {
        enableInstrumentButton.setEnabled(true);

        enableInstrumentButton.setText(STOP_LOGGING);
      }
      else
      {
        ParameterCheck checkvalue = instrument.getScheduleCheckValue();
        // ORANGE, RED and LOWDUTYCYCLE schedules block starting. GREEN, DELAYED and any other
        // value allow it.
        switch (checkvalue)
        {
          case ORANGE:
          case RED:
          case LOWDUTYCYCLE:
            enableInstrumentButton.setEnabled(false);
            break;
          case GREEN:
          default:
            enableInstrumentButton.setEnabled(true);
        }

        // state is not enabled in this branch, so the label is always START_LOGGING.
        enableInstrumentButton.setText(state.isEnabled() ? STOP_LOGGING : START_LOGGING);
      }
    }

    updatePauseResumeWidgets();
    // Start and Stop labels differ in length, so the parent and button row are re-laid out after
    // the text changes.
    enableInstrumentButton.getParent().pack(true);
    buttonComposite.layout();
    buttonComposite.pack(true);
  }

  private void updatePauseResumeWidgets()
  {
    // Instruments without the pause feature leave the button untouched.
    if ((pauseResumeButton == null) || pauseResumeButton.isDisposed() || !instrument.hasPauseFeature())
      return;

    if (instrument.isSimulated() || state.isErasing() || instrument.isWritingParameters()
        || instrument.isRegimesEnabled() || state.isUnknown())
    {
      pauseResumeButton.setEnabled(false);
      pauseResumeButton.setText(SAMPLING_PAUSE);
    }
    else
    {
      // With gating on, pause is disabled, but the label still shows whether sampling is paused.
      if (instrument.isGated())
      {
        pauseResumeButton.setEnabled(false);
        pauseResumeButton.setText(state.isPaused() ? SAMPLING_RESUME : SAMPLING_PAUSE);
      }
      else
      {
        // hasPauseFeature() is already true here, so only the logging state decides.
        pauseResumeButton.setEnabled(state.isEnabled() && instrument.hasPauseFeature());
        pauseResumeButton.setText(state.isPaused() ? SAMPLING_RESUME : SAMPLING_PAUSE);
      }

    }
    pauseResumeButton.pack();
  }

  private void verify()
  {
    try
    {
      instrument.verifyParameters();
    }
    catch (RBRInstrumentException e1)
    {
      LOG.error(e1.getMessage());
    }
  }

  private void updateUserFeedback()
  {
    // The work is queued on the UI thread. The page may be disposed or inactive by the time it
    // runs, so that is checked again inside.
    Display.getDefault().asyncExec(() ->
    {
      if (parent == null || parent.isDisposed() || !isActive() || instrument == null)
        return;

      String userfeedbackText = instrument.getScheduleCheckText();
      ParameterCheck checkvalue = instrument.getScheduleCheckValue();
      Color userfeedbackColor = null;
      switch (checkvalue)
      {
        case RED:
          userfeedbackColor = Colours.RED;
          break;
        case ORANGE:
          // ORANGE is shown in the same colour as RED, matching the enable button, which blocks
          // both.
          userfeedbackColor = Colours.RED;
          break;
        case DELAYED:
          userfeedbackColor = Colours.ORANGE;
          break;
        case GREEN:
          userfeedbackColor = Colours.GREEN;
          break;
        case LOWDUTYCYCLE:
          userfeedbackColor = Colours.ORANGE;
          break;
        // Unlisted values leave the colour null, so the feedback label is left as it was.
        default:
          break;
      }
      updateEnableButton();

      // Show the schedule feedback text only while logging has not started.
      if ((userFeedback != null) && !userFeedback.isDisposed()
          && (userfeedbackText != null)
          && (userfeedbackColor != null))
      {
        if ((state != null) && !state.isEnabled())
        {
          userFeedback.setText(userfeedbackText);
          userFeedback.setForeground(userfeedbackColor);
        }
        else
        {
          // Once logging is enabled, the feedback text is cleared but the colour is still updated.
          userFeedback.setText("");
          userFeedback.setForeground(userfeedbackColor);
        }
      }
    });
  }

  private InstrumentState getInstrumentState()
  {
    try
    {
      return instrument.getInstrumentState();
    }
    catch (RBRInstrumentException e)
    {
      LOG.error(e.getMessage());
    }
    // A failed query is treated as UNKNOWN rather than leaving the previous state.
    return L2State.UNKNOWN;
  }

  @Override
  public void updateResourceEstimates()
  {

    // Parameters are verified first, so the schedule check text and value read for feedback
    // reflect them.
    verify();

    updateUserFeedback();

    // The queued feedback reads state when it runs, which can be after this refresh.
    state = getInstrumentState();

    // The end time is only recomputed while the logger is not logging.
    if (!state.isEnabled())
    {
      updateLoggingEndDateTime();
    }
  }
}
