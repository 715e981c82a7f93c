/*
 * Runs an optical gain calibration from a button press: the user picks a mode, and the instrument
 * is reset and reconfigured inside a blocking progress dialog. After that, either the scalar step
 * starts at once or the offset stages begin. For offsets, subscribed event handlers first wait out
 * a warm-up and each gain switch. They then collect 200 samples per gain, from the highest control
 * bit down to zero, and store the mean negated raw value of samples 99 to 198 as that gain's
 * offset coefficient. After the last gain, either a buffer of samples or a timeout triggers a
 * single stage transition, which checks offsets and noise and then either starts the scalar step
 * or writes a calibration file and restores the instrument.
 */
package com.jalrivio.ruskin.ui.pages.solo3.factory.listeners;

import com.jalrivio.ruskin.calibration.gcal.GainCalibrationMode;
import com.jalrivio.ruskin.calibration.gcal.GainCalibrationSnapshot;
import com.jalrivio.ruskin.calibration.gcal.GainCalibrationStore;
import com.jalrivio.ruskin.calibration.gcal.Opt26CoefficientValidator;
import com.jalrivio.ruskin.calibration.gcal.PlateauNoise;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSetEvent;
import com.jalrivio.ruskin.common.events.configuration.GainSwitchingEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSampleReceivedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.ChannelUtils;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.CalibrationFileManager;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.math.MathUtils;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;
import com.jalrivio.ruskin.ui.pages.solo3.factory.dialogs.GainCalibrationModeDialog;
import com.jalrivio.ruskin.ui.pages.solo3.factory.dialogs.GainScalarDialogRunnable;
import com.jalrivio.ruskin.ui.sensors.WriteSettingsAndEnabledModelThread;
import com.jalrivio.ruskin.ui.swt.listeners.ControlSelectionListener;
import com.jalrivio.ruskin.ui.widgets.dialogs.DialogCancelListener;
import com.jalrivio.ruskin.ui.widgets.dialogs.InstrumentConfigurationProgressDialog;
import com.jalrivio.ruskin.ui.widgets.dialogs.ProgressDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

/**
 * Presents the gain calibration mode dialog and drives the selected gain offset calibration,
 * followed by a gain scalar calibration when requested.
 */
public class GainOffsetCalibrationListener extends ControlSelectionListener {
  private static final Logger LOG = Logger.getLogger(GainOffsetCalibrationListener.class);

  /**
   * One gain per control bit. Control bits run from NUM_GAINS - 1 down to 0, and each offset is
   * stored at core coefficient index controlBit * 2.
   */
  private static final int NUM_GAINS = 4;
  /**
   * Applies across the whole run, since retryCount is never reset; with a limit of 3, the fourth
   * failure ends the calibration.
   */
  private static final int RETRY_LIMIT = 3;
  /**
   * This wait is added on top of gainSwitchEventMillis. Samples are therefore used only from the
   * switch reference time plus 5000 plus 2000 ms, which is 7 s later.
   */
  private static final long SENSOR_TIME_TO_CHANGE_GAINS_MILLIS = 2000;
  private static final long GAIN_SWITCH_SETTLING_TIME_MS = 5000; //Adds additional delay to ensure all enabled sensors are fully switched to new gain
  /**
   * Warm-up length in ms: offset sampling starts this long after setup, and the warm-up progress
   * bar uses it as its maximum.
   */
  private static final long START_TIME_DELAY = 60000;

  /**
   * Number of samples to let pass after the last gain plateau before the stage transition, and
   * the time after which the transition runs even if those samples have not all arrived.
   */
  private static final int POST_CALIBRATION_BUFFER_SAMPLES = 100;
  private static final int POST_CALIBRATION_SAFETY_TIMEOUT_MS = 5000;

  private ClientL2Model instrument;
  private final Runnable configurationRefresh;
  protected DatasetChartingModel model;

  private List<Sample> samples;
  /**
   * Current control bit, counting down from NUM_GAINS - 1. It selects both the nominal gain set on
   * the modules and the coefficient slot that is written.
   */
  private int controlBit;

  private ProgressDialogBuilder.ProgressDialog progressDialog;
  private EventManager eventManager;
  private int retryCount;
  /**
   * Sample-time timestamp marking the end of the gain-switch settling period; set by updateGain.
   */
  private long gainSwitchEventMillis;
  /**
   * Wall-clock time at which the warm-up ends. Samples with an earlier timestamp only update the
   * countdown.
   */
  private long collectionStartTime;
  /**
   * Above zero only during the finalisation buffer, when each sample decrements this count instead
   * of being collected.
   */
  private int bufferSamplesRemaining;
  private GainCalibrationMode mode = GainCalibrationMode.BOTH;
  /**
   * Copies of the channel calibrations taken when the offsets are written. The stage transition
   * uses them to validate offsets and to report failed runs.
   */
  private List<GainCalibrationSnapshot> snapshots = List.of();
  /**
   * Static, so the dataset path of the last offset run is shared with openGainOffsetCalibration
   * across instances. It is cleared for a scalar-only run.
   */
  private static String filePath = "";
  /**
   * Noise check result from the first plateau (controlBit NUM_GAINS - 1). It is appended to the
   * offset failures at the stage transition, so any text here fails the run.
   */
  private String noiseFailures = "";

  /**
   * Constructs a new GainOffsetCalibrationListener to handle the gain offset calibration.
   *
   * @param instrument
   *        The instrument to be calibrated.
   * @param configurationRefresh
   *        Refreshes the sensor model once the calibration configuration has been written.
   */
  public GainOffsetCalibrationListener(ClientL2Model instrument, Runnable configurationRefresh) {
    this.instrument = instrument;
    this.configurationRefresh = configurationRefresh;
  }

  /**
   * Steps run in this order: mode prompt, overwrite check, scalar-only preconditions, blocking
   * instrument setup, configuration refresh, then either the scalar step or the offset stages.
   * Every early exit calls completeTask.
   */
  @Override
  public void widgetSelected(SelectionEvent event) {
    super.widgetSelected(event);
    Button button = (Button) event.widget;
    GainCalibrationMode selectedMode = promptForMode();

    if (selectedMode == null) {
      completeTask();
      return;
    }

    mode = selectedMode;
    // The overwrite question applies only when offsets are recalibrated, because setupInstrument
    // resets coefficients to defaults only in that case.
    if (mode.includesOffset() && warnForPreviousCalibration(button)) {
      completeTask();
      return;
    }

    // A scalar-only run reuses the offsets already on the instrument. It therefore needs every
    // optical signal channel to carry a non-default calibration and the stored offsets to pass
    // validation.
    if (!mode.includesOffset()) {
      if (!hasStoredCalibration()) {
        UserNotification.error("Gain offset calibration required",
            "The scalar calibration is calculated from the gain offsets stored on this "
                + "instrument, but this instrument still has its default calibration.\n\n"
                + "Run the offset calibration before the scalar calibration.");
        completeTask();
        return;
      }

      if (!Opt26CoefficientValidator.validateStoredOffsets(getScalarCalibrationChannels())) {
        completeTask();
        return;
      }
    }

    OpticalClientModel clientModel = (OpticalClientModel) instrument;

    try {
      // setupInstrument runs inside this dialog and runAndWait blocks, so configuration finishes
      // before the refresh and before sampling is set up. Instrument write failures and other
      // exceptions each end the task with a message.
      InstrumentConfigurationProgressDialog dialog =
          new InstrumentConfigurationProgressDialog(Display.getCurrent().getActiveShell(),
              "Gain correction calibration", "Configuring instrument for gain calibration…",
              () -> setupInstrument(clientModel));
      dialog.runAndWait();
    } catch (RBRInstrumentException e) {
      UserNotification.errorWithConfirmation("Instrument configuration failed",
          String.format("The instrument failed to write settings: %s", e.getMessage()));
      completeTask();
      return;
    } catch (Exception e) {
      UserNotification.errorWithConfirmation("Instrument configuration failed",
          String.format("Unexpected error during instrument configuration: %s", e.getMessage()));
      completeTask();
      return;
    }
    configurationRefresh.run();

    if (!mode.includesOffset()) {
      // Clearing the static path stops openGainOffsetCalibration from reopening an earlier offset
      // run's file.
      setFilePath("");
      calculateCalibrationPlateCoreCoefficients(instrument.getTimeOrCurrent());
      return;
    }

    // Set up and run the first stage
    samples = new ArrayList<>();
    // Restarts from the highest control bit, matching the gain that setupInstrument already
    // applied.
    controlBit = NUM_GAINS - 1;

    progressDialog = ProgressDialogBuilder.getBuilder().withCancelListener(new CancelListener())
        .withSteps(NUM_GAINS).withTitle("Optical gain offset calibration stage 1")
        .withMessage("Warming up instrument...").withTimeDisplay().withSize(280, 180)
        .withButton("Cancel", 1, false).build();
    Display.getDefault().asyncExec(() -> progressDialog.open());
    // The event manager is created only after samples and the dialog exist. Until a charting model
    // event sets model, sampleReceived ignores every sample.
    eventManager = new EventManager(this);
  }

  /**
   * Switches every optical signal module back to the highest control bit's gain and enables the
   * instrument. It then hands the scalar calculation to GainScalarDialogRunnable on a new thread,
   * started through the display's async queue. This is also the success path of the stage
   * transition in BOTH mode.
   */
  private void calculateCalibrationPlateCoreCoefficients(long referenceTimestamp) {
    updateGain(NUM_GAINS - 1, referenceTimestamp);

    GainScalarDialogRunnable runnable =
        new GainScalarDialogRunnable((OpticalClientModel) instrument,
            getScalarCalibrationChannels(), Display.getCurrent().getActiveShell(), getTask());

    enableInstrument((OpticalClientModel) instrument);

    Thread gainOffsetThread = new Thread(runnable);
    Display.getDefault().asyncExec(gainOffsetThread::start);
  }

  private void calculateCalibrationGainCorrectionCoefficients() {
    // Uses samples 99 to 198 of the 200 collected, dropping the first 99 after the gain switch;
    // subList(99, 199) yields exactly 100 samples.
    List<Sample> filteredSamples = samples.subList(99, 199);
    for (L2RuskinChannel channel : getOpticalSignalChannels()) {
      double[] coreCoefficients = channel.getCalibration().getCoreCoefficients();
      // The raw value is negated so that its mean becomes the offset coefficient. A NaN mean
      // aborts with an exception, which sampleReceived turns into a retry or an error.
      List<Double> values = filteredSamples.stream()
          .map(sample -> -channel.calculateRaw(model.getDataset(), sample))
          .collect(Collectors.toList());
      Statistics statistics = new Statistics(values);
      double mean = statistics.getMean();
      if (Double.isNaN(mean)) {
        throw new IllegalStateException(
            String.format("An unexpected calculation occured in the calibration resulting in "
                + "an invalid coefficient. Channel: %s%n%nC: %s%n%nCalculated raw: %s",
                channel, Arrays.toString(coreCoefficients), values));
      }
      // Offsets sit at even indices: controlBit 3 writes index 6 and controlBit 0 writes index 0.
      // All other indices keep their current values.
      coreCoefficients[controlBit * 2] = mean;
      channel.getCalibration().setCoreCoefficients(coreCoefficients);
      channel.getCalibration().setCalibrationTime(System.currentTimeMillis());
      createAnnotations(filteredSamples, channel);
    }

    // Noise is checked only on the first plateau, at the highest control bit.
    if (controlBit == NUM_GAINS - 1) {
      noiseFailures =
          Opt26CoefficientValidator.collectNoiseFailures(collectPlateauNoise(filteredSamples));
    }
  }

  /**
   * Measures, for each channel, the standard deviation of its readings and of the readings of the
   * channel preceding it across the given plateau samples.
   */
  private List<PlateauNoise> collectPlateauNoise(List<Sample> samples) {
    List<PlateauNoise> plateaus = new ArrayList<>();
    for (L2RuskinChannel channel : getOpticalSignalChannels()) {
      // The label matches the annotation title from createAnnotations; for example, a nominal gain
      // of 10 gives "... 10x Gain Offset Calibration".
      int gainFactor = (int) instrument.getDescription().getModule(channel.getAddress())
          .getNominalGain(controlBit);
      plateaus.add(new PlateauNoise(
          String.format("%s %dx Gain Offset Calibration", channel.getSensorWavelength(),
              gainFactor),
          standardDeviation(samples, channel.getIndex()),
          standardDeviation(samples, channel.getIndex() - 1)));
    }
    return plateaus;
  }

  private static double standardDeviation(List<Sample> samples, int channelIndex) {
    // Readings are rounded to 14 decimal places before the standard deviation, so differences
    // below that precision count as no noise.
    return new Statistics(samples.stream().map(s -> s.getReading(channelIndex))
        .map(v -> MathUtils.roundToDecimalPlaces(v, 14)).collect(Collectors.toList()))
        .getStandardDeviation();
  }

  /**
   * Creates the annotations to display on the plot.
   *
   * @param samples
   *        The samples corresponding to the annotation.
   * @param channel
   *        The kind of channel this applies to.
   */
  private void createAnnotations(List<Sample> samples, L2RuskinChannel channel) {
    // Relies on exactly 100 plateau samples, where indices 0 and 99 are the first and last of the
    // window.
    long start = samples.get(0).getTimestamp();
    long end = samples.get(99).getTimestamp();
    int gainFactor = (int) instrument.getDescription().getModule(channel.getAddress())
        .getNominalGain(controlBit);

    String title = String.format("%s %dx Gain Offset Calibration", channel.getSensorWavelength(),
        gainFactor);

    // The plateau annotation gets the calibration annotation's id as its parent and is added as
    // its child. Both are marked dirty and then added to and updated in the model.
    Annotation calibrationAnnotation = new Annotation(-1, start, end, title,
        "", AnnotationType.CALIBRATION, -1, false);
    calibrationAnnotation.setCalibrationChannelIndex(channel.getIndex());
    calibrationAnnotation.setDirty(true);
    Annotation calibrationPlateauAnnotation =
        new Annotation(-1, start, end, title, "",
            AnnotationType.CALIBRATION_PLATEAU, calibrationAnnotation.getId(), false);
    calibrationPlateauAnnotation.setCalibrationChannelIndex(channel.getIndex());
    calibrationPlateauAnnotation.setDirty(true);
    calibrationAnnotation.addChild(calibrationPlateauAnnotation);
    model.addAnnotation(calibrationPlateauAnnotation);
    model.addAnnotation(calibrationAnnotation);
    model.updateAnnotation(calibrationPlateauAnnotation);
    model.updateAnnotation(calibrationAnnotation);
  }

  /**
   * Creates a string that indicates that a calibrations already exists, and lists them.
   *
   *
   * @return The overwrite warning message string.
   */
  private String createCalibrationExistsMessage() {
    StringBuilder builder = new StringBuilder();
    builder.append("Previous calibrations are stored on this instrument: \n\n");
    // Lists each optical signal channel with its wavelength and calibration text, including
    // channels that getOpticalSignalChannels excludes.
    instrument.getChannelList().stream().filter(L2RuskinChannel::isOpticalSignalChannel)
        .forEach(signalChannel -> {
          builder.append(String.format("Channel %d: %s", signalChannel.getIndex(),
              signalChannel.getSensorWavelength()));
          builder.append("\n\t").append(signalChannel.getCalibration().toString());
          builder.append("\n");
        });

    builder.append("\n");

    builder.append("Would you like to overwrite these calibrations?");

    return builder.toString();
  }

  /**
   * Disables all active instrument interactions, such as streaming and logging.
   */
  private void disableInstrument() {
    // Errors are only logged, so setup, cancel and the stage transition continue even if logging
    // or streaming cannot be switched off.
    try {
      instrument.setLoggingEnabled(false);
      instrument.setIsSerialStreamingEnabled(false);
    } catch (RBRErrorException | RBRFatalException e) {
      LOG.error(e.getMessage());
    }
  }

  private void enableInstrument(OpticalClientModel clientModel) {
    clientModel.setIsSerialStreamingEnabled(true);

    // The settings write is invoked with run() on the UI thread through syncExec, so this method
    // returns only after the write finishes.
    Display.getDefault().syncExec(() -> {
      try {
        new WriteSettingsAndEnabledModelThread(clientModel, clientModel.getInstrumentState(), true)
            .run();
      } catch (RBRFatalException e) {
        LOG.error(e.getMessage());
      }
    });
  }

  /**
   * Changes the type of the calibration file.
   *
   * @param filePath
   *        The file path of the file to be changed
   */
  private static void fileTypeToCalibration(String filePath) {
    // Opens the copied file and changes its database type from FULL to GAINCAL.
    CalibrationFileManager manager = SQLiteDatasetManager.openCalibrationFile(filePath);
    manager.changeDbType(DBType.FULL, DBType.GAINCAL);
  }

  /**
   * Gets the charting model.
   */
  @Subscribe
  public void getChartingModel(DatasetChartingModelSetEvent event) {
    // Only the first charting model is taken; later model events are ignored until shutdown clears
    // model. The dataset path is recorded for the calibration file copy, and samples starts empty
    // for this model.
    if (model != null) {
      return;
    }
    model = event.getModel();
    setFilePath(model.getDataset().getFileFullPath());
    samples.clear();
  }

  /**
   * Shuts the calibration down when the instrument is removed.
   */
  @Subscribe
  public void handleEvent(InstrumentRemovedEvent event) {
    // Only removal of the instrument being calibrated stops the run.
    if (event.getInstrument().getSerialID().equals(instrument.getSerialID())) {
      shutdown();
      completeTask();
    }
  }

  private List<AbstractFEModule> getConfiguredModuleList() {
    return Arrays.asList(getDescription().getConfiguredModules());
  }

  private L2Description getDescription() {
    return instrument.getDescription();
  }

  /**
   * Returns one nominal gain per configured optical signal module, in module order.
   * updateGainsOnChannels pairs these with channels by position.
   */
  private List<Float> getGainsForControlBit(int controlBit) {
    return getConfiguredModuleList().stream()
        .filter(m -> m.getChannel().isOpticalSignalChannel())
        .map(m -> m.getNominalGain(controlBit)).collect(Collectors.toList());
  }

  /**
   * Optical signal channels, excluding those whose dependent channels include a
   * TURBIDITY_R_CODA_TU key. These are the channels that get offsets, annotations and noise
   * checks.
   */
  public List<L2RuskinChannel> getOpticalSignalChannels() {
    return getDescription().getChannelsAsList().stream()
        .filter(L2RuskinChannel::isOpticalSignalChannel)
        .filter(c -> !supportsCodaTuRSignalChannel(c)).collect(Collectors.toList());
  }

  /**
   * Further drops channels with a deep UV dependant. promptForMode tells the mode dialog whether
   * this list is non-empty.
   */
  public List<L2RuskinChannel> getScalarCalibrationChannels() {
    return getOpticalSignalChannels().stream().filter(c -> !supportsDeepUvChannel(c))
        .collect(Collectors.toList());
  }

  private boolean supportsDeepUvChannel(L2RuskinChannel channel) {
    return ChannelUtils.getDependantChannels(getDescription().getChannelsAsList(), channel).stream()
        .map(L2RuskinChannel::getChannelKeyType).anyMatch(L2ChannelKeyEnum::isDeepUvChannel);
  }

  private boolean hasPreviousCalibration(Button button) {
    // The button's data holds the previous-calibration flag; anything other than Boolean.TRUE,
    // including null, means there is none.
    return Boolean.TRUE.equals(button.getData());
  }

  private void wipeCalibrationToDefaults() {
    ((OpticalClientModel) instrument).updateChannelCoefficientsToDefault();
    LOG.info(String.format(
        "Instrument: %s - reverted the calibration coefficients to their defaults",
        instrument.getSerialID()));
  }

  /**
   * Opens most recently done gain offset calibration.
   */
  public static void openGainOffsetCalibration() {
    // Copies the last recorded dataset with a "G" suffix, converts it to a calibration file and
    // opens it. Nothing opens when no path is recorded or the copy fails.
    String file = createGainOffsetCalibrationFile();
    if (!file.isBlank()) {
      new LoadFileAction().openFileAsync(file, false);
    }
  }
  private static String createGainOffsetCalibrationFile() {
    if (filePath.isBlank()) {
      LOG.warn("No gain offset calibration file to open");
      return "";
    }
    try {
      String file = FileUtilities.copyFileWithCalibrationSuffix(filePath, "G");
      fileTypeToCalibration(file);
      return file;
    } catch (IOException e) {
      LOG.error(e.getMessage());
    }
    return "";
  }

  /**
   * Handles the gain switches.
   */
  @Subscribe
  public void sampleReceived(InstrumentSampleReceivedEvent event) {
    // Ignores samples after shutdown (samples and model are null), before the charting model is
    // known, and from other instruments.
    if (samples == null || model == null)
      return;
    else if (!event.getSerialId().equals(instrument.getSerialID()))
      return;

    // Once the gain offset stages are complete we only need to ride out the finalisation buffer;
    // everything else is ignored.
    if (bufferSamplesRemaining > 0) {
      // The sample that brings the count to zero triggers the transition, which is the 100th
      // sample after the last plateau.
      bufferSamplesRemaining--;
      if (bufferSamplesRemaining <= 0) {
        doStageTransition();
      }
      return;
    }

    long sampleTimestamp = event.getSampleTimestamp();
    // During warm-up the bar counts up to 60000. For example, 1500 ms before the start the
    // selection is 58500 and the text reads 2 seconds, because seconds are rounded up.
    if (collectionStartTime > sampleTimestamp) {
      if (progressBarIsValid()) {
        if (progressDialog.getProgressBar().getMaximum() != START_TIME_DELAY) {
          progressDialog.getProgressBar().setMaximum((int) START_TIME_DELAY);
        }

        progressDialog.getProgressBar()
            .setSelection((int) (START_TIME_DELAY - (collectionStartTime - sampleTimestamp)));
        long secondsRemaining =
            Math.max(0, (collectionStartTime - sampleTimestamp + 999) / 1000);
        progressDialog.setMessage("Warming up instrument...");
        progressDialog.setTime(String.format("%d second%s remaining", secondsRemaining,
            secondsRemaining == 1 ? "" : "s"));
      }
      return;
    }

    // Check and see if we've just switched gains, and need to wait a certain number of ms.
    if (gainSwitchEventMillis + SENSOR_TIME_TO_CHANGE_GAINS_MILLIS > sampleTimestamp) {
      // Ignore all samples for now.
      return;
    }

    // The first sample after warm-up and settling switches the bar from the 60000 ms scale to one
    // step per gain.
    if (progressDialog.getProgressBar().getMaximum() != NUM_GAINS) {
      progressDialog.getProgressBar().setMaximum(NUM_GAINS);
      progressDialog.getProgressBar().setSelection(0);
      progressDialog.setMessage(
          String.format("Calibrating gain %d of %d", NUM_GAINS - controlBit, NUM_GAINS));
      progressDialog.setTime("");
    }

    try {
      // Any exception while reading or processing goes to the retry handler below.
      samples.add(event.getSample(model, true));

      // Each gain plateau takes 200 samples; the check uses >= so a longer list still triggers
      // processing.
      if (samples.size() >= 200) {
        calculateCalibrationGainCorrectionCoefficients();

        // This conditional should never fail, but it doesn't hurt to be safe!
        if (progressBarIsValid()) {
          int selection = progressDialog.getProgressBar().getSelection();
          progressDialog.getProgressBar().setSelection(selection + 1);
        }

        // While gains remain, the control bit steps down and the gain switches, using this
        // sample's timestamp as reference so collection resumes 7 s later, and the sample list is
        // cleared. With controlBit 2, for example, the message reads "Calibrating gain 2 of 4".
        if (controlBit > 0) {
          controlBit--;
          updateGain(controlBit, sampleTimestamp);
          samples.clear();
          progressDialog.setMessage(
              String.format("Calibrating gain %d of %d", NUM_GAINS - controlBit, NUM_GAINS));
        } else {
          // After the last gain, the offsets are persisted and the finalisation buffer starts,
          // instead of transitioning at once.
          writeCalibrationCoefficients();
          scheduleStageTransition();
        }
      }
    } catch (Exception e) {
      // Retries re-handle the same event recursively. Because retryCount covers the whole run,
      // only three retries are made in total before the user is notified and the run stops.
      if (retryCount++ < RETRY_LIMIT) {
        LOG.debug("Gain calibration error: " + e.getMessage());
        sampleReceived(event);
      } else {
        UserNotification.error("Gain calibration error",
            String.format(
                "Ruskin failed during the gain calibration process. "
                    + "Please reattempt the calibration.%n%n%s",
                e.getMessage()));

        shutdown();
        completeTask();
      }
    }
  }

  private boolean hasStoredCalibration() {
    // True only when no optical signal channel has a default calibration; an empty channel list
    // also yields true.
    return getOpticalSignalChannels().stream().noneMatch(L2RuskinChannel::hasDefaultCalibration);
  }

  private GainCalibrationMode promptForMode() {
    GainCalibrationModeDialog dialog =
        new GainCalibrationModeDialog(Display.getCurrent().getActiveShell(),
            !getScalarCalibrationChannels().isEmpty());
    // widgetSelected treats a null mode from the dialog as a cancel.
    dialog.open();
    return dialog.getMode();
  }

  private boolean progressBarIsValid() {
    // Guards bar updates, since the dialog may already be closed or disposed.
    return progressDialog != null && progressDialog.getProgressBar() != null
        && !progressDialog.getProgressBar().isDisposed();
  }

  private static void setFilePath(String filePath) {
    GainOffsetCalibrationListener.filePath = filePath;
  }

  /**
   * Runs inside the configuration progress dialog, and the order matters. Streaming is stopped,
   * front-end tables are awaited, defaults are restored only for offset runs, and then the
   * instrument is configured. Offset runs also set the top gain, re-enable streaming and start the
   * 60 s warm-up.
   */
  private void setupInstrument(OpticalClientModel clientModel) {
    if (clientModel.isStreamingEnabled()) {
      disableInstrument();
    }
    waitForFrontEndTables();
    if (mode.includesOffset()) {
      clientModel.updateChannelCoefficientsToDefault();
    }
    clientModel.configureForGainCalibration();

    controlBit = NUM_GAINS - 1;

    if (!mode.includesOffset()) {
      return;
    }

    updateGain(controlBit, instrument.getTimeOrCurrent());

    enableInstrument(clientModel);

    // Measured from wall-clock time after enabling, so the warm-up covers the full
    // START_TIME_DELAY.
    collectionStartTime = System.currentTimeMillis() + START_TIME_DELAY;
  }

  private void shutdown() {
    // Nulling samples and model stops every subscribed handler, the countdown and the stage
    // transition. This requires eventManager and progressDialog to be set.
    samples = null;
    model = null;
    eventManager.dispose();
    progressDialog.close();
  }

  /**
   * Enters the gain-offset finalisation buffer. Rather than transitioning inline,
   * doStageTransition() fires from sampleReceived() once the buffer samples have been received.
   */
  private void scheduleStageTransition() {
    bufferSamplesRemaining = POST_CALIBRATION_BUFFER_SAMPLES;
    if (progressBarIsValid()) {
      progressDialog.setMessage("Finalizing recording...");
    }

    // Safety net: if the buffer samples don't arrive within the timeout, run the transition
    // anyway. Loop in 1s chunks so the countdown timer is updated as well.
    long deadlineMs = System.currentTimeMillis() + POST_CALIBRATION_SAFETY_TIMEOUT_MS;
    // The first tick runs immediately, and later ticks follow every second through timerExec.
    tickFinalizationCountdown(deadlineMs);
  }

  private void tickFinalizationCountdown(long deadlineMs) {
    // Stops ticking once the run is shut down or the buffer has already been used up by samples.
    if (model == null || bufferSamplesRemaining <= 0) {
      return;
    }

    long remainingMs = deadlineMs - System.currentTimeMillis();
    // If the deadline passes with samples still pending, the buffer is zeroed so sampleReceived
    // stops counting, and the transition runs.
    if (remainingMs <= 0) {
      LOG.warn(String.format(
          "Gain calibration buffer safety timeout fired with %d/%d samples still pending; "
              + "transitioning anyway",
          bufferSamplesRemaining, POST_CALIBRATION_BUFFER_SAMPLES));
      bufferSamplesRemaining = 0;
      doStageTransition();
      return;
    }

    if (progressBarIsValid()) {
      // Rounded up, so 4200 ms shows 5 seconds.
      long secondsRemaining = (remainingMs + 999) / 1000;
      progressDialog.setTime(String.format("%d second%s remaining", secondsRemaining,
          secondsRemaining == 1 ? "" : "s"));
    }

    Display.getDefault().timerExec(1000, () -> tickFinalizationCountdown(deadlineMs));
  }

  /**
   * Synchronized and guarded by model so that only the first call runs, whether it comes from the
   * sample path or the timer path. The shutdown inside it sets model to null before any second
   * call.
   */
  private synchronized void doStageTransition() {
    if (model == null) {
      return;
    }

    disableInstrument();
    shutdown();

    // Offset checks use the snapshots taken when the offsets were written, with the first
    // plateau's noise failures appended.
    String offsetFailures =
        Opt26CoefficientValidator.collectOffsetFailures(GainCalibrationSnapshot.channelsOf(snapshots));
    offsetFailures += noiseFailures;
    // On success with scalar requested, the run continues to the scalar step without creating a
    // file, restoring configuration or completing the task here.
    if (offsetFailures.isEmpty() && mode.includesScalar()) {
      calculateCalibrationPlateCoreCoefficients(instrument.getLastDataReceivedTime());
      return;
    }

    // Reached on failure or on an offset-only run; the copy uses the dataset path recorded from
    // the charting model.
    String calibrationFile = createGainOffsetCalibrationFile();
    if (!offsetFailures.isEmpty()) {
      LOG.warn(String.format(
          "Instrument: %s - the gain offsets are outside the expected range:%n%s",
          instrument.getSerialID(), offsetFailures));
      // If the copy failed, the report receives the path the file would have had.
      GainCalibrationStore.reportFailedRun(instrument, snapshots,
          calibrationFile.isBlank() ? FileUtilities.calibrationFilePath(filePath, "G")
              : calibrationFile,
          true);
      wipeCalibrationToDefaults();
      if (instrument instanceof OpticalClientModel) {
        OpticalClientModel clientModel = (OpticalClientModel) instrument;
        if (clientModel.isTridente()) {
          clientModel.setGainConfiguration(true);
        }
      }
    }

    restoreInstrumentState();

    if (!calibrationFile.isBlank()) {
      new LoadFileAction().openFileAsync(calibrationFile, false);
    }

    completeTask();
  }

  private void restoreInstrumentState() {
    if (instrument instanceof OpticalClientModel) {
      OpticalClientModel clientModel = (OpticalClientModel) instrument;
      clientModel.restoreConfiguration(false);
    }
  }

  private boolean supportsCodaTuRSignalChannel(L2RuskinChannel channel) {
    return ChannelUtils.getDependantChannels(getDescription().getChannelsAsList(), channel).stream()
        .map(L2RuskinChannel::getChannelKeyType)
        .anyMatch(L2ChannelKeyEnum.TURBIDITY_R_CODA_TU::equals);
  }

  /**
   * Stores the core coefficients of all optical signal channels in the dataset.
   */
  private void updateCoefficientsInDB() {
    // Writes to the dataset through the charting model, so model must still be set.
    for (L2RuskinChannel channel : getOpticalSignalChannels()) {
      model.updateCoreCoefficients(channel.getCalibration());
    }
  }

  /**
   * Updates the gain for all channels based on the specified control bit.
   *
   * @param controlBit
   *        The control bit selecting the nominal gain of each module.
   */
  private void updateGain(int controlBit, long lastTimestamp) {
    //Don't change gains if they are outside of range
    if (controlBit < 0 || controlBit > 4) {
      return;
    }

    // Get all the channel indices
    List<L2RuskinChannel> channels = this.getDescription().getChannelsAsList();

    // Unlike getOpticalSignalChannels, this keeps TURBIDITY_R_CODA_TU-dependent channels, so every
    // optical signal module gets the gain.
    List<L2RuskinChannel> calibrationModules = channels.stream()
        .filter(L2RuskinChannel::isOpticalSignalChannel).collect(Collectors.toList());

    List<Float> gains = getGainsForControlBit(controlBit);
    // The settling window starts from the given reference timestamp, so sampleReceived skips
    // samples before lastTimestamp + 7000 ms.
    updateGainsOnChannels(calibrationModules, gains);
    // Wait a bit for gain switching to complete on all front-ends
    gainSwitchEventMillis = lastTimestamp + GAIN_SWITCH_SETTLING_TIME_MS;
  }

  private void updateGainsOnChannels(List<L2RuskinChannel> channels, List<Float> gains) {
    String serialId = instrument.getSerialID();
    // Pairs channel i with gain i, so both lists must name the same optical signal channels in the
    // same order; a shorter gain list throws.
    for (int i = 0; i < channels.size(); i++) {
      int channelIndex = channels.get(i).getIndex();
      float gain = gains.get(i);
      // Posts one GainSwitchingEvent per channel, carrying the serial, channel index and gain.
      EventManager.sync(new GainSwitchingEvent(this, serialId, channelIndex, gain));
    }
  }

  private void waitForFrontEndTables() {
    // Polls every 10 ms until the instrument finishes interrogating its front-end modules,
    // blocking the calling thread.
    while (instrument.isInterrogatingFEModules()) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private boolean warnForPreviousCalibration(Button button) {
    if (!hasPreviousCalibration(button)) {
      return false;
    }

    // Returning true means stop; this happens only when a previous calibration exists and the user
    // declines the overwrite.
    return !UserNotification.question("Previous calibration detected",
        createCalibrationExistsMessage());
  }

  private void writeCalibrationCoefficients() {
    // Snapshots are taken first so that the stage transition validates the values just computed.
    snapshots = GainCalibrationSnapshot.of(getOpticalSignalChannels());
    updateCoefficientsInDB();

    // Offset-only runs keep the new offsets only in the dataset. They are written to the
    // instrument only when the scalar step follows.
    if (!mode.includesScalar()) {
      return;
    }

    IL2Calibration[] coefficients = getOpticalSignalChannels().stream()
        .map(L2RuskinChannel::getCalibration).toArray(IL2Calibration[]::new);
    try {
      instrument.setCalibrationCoefficients(coefficients);
    } catch (RBRFatalException | RBRWarningException | RBRErrorException e) {
      LOG.error(e.getMessage());
      // Rethrown unchecked so that sampleReceived's catch handles it like any other failure,
      // either by retrying or by stopping the run.
      throw new IllegalStateException(
          String.format("The gain offsets could not be written to the instrument: %s",
              e.getMessage()), e);
    }
  }

  /**
   * Cancels a gain offset calibration when cancel is hit within the progress bar.
   */
  private class CancelListener implements DialogCancelListener {
    @Override
    public void update() {
      // Uses the same teardown as a failed run, but without restoring configuration or opening a
      // file.
      disableInstrument();
      shutdown();
      completeTask();
    }
  }
}
