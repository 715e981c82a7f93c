/*
 * Calibrates the gain scalars of a list of optical channels through a chain of modal dialogs, one
 * per channel, driven by instrument sample events. Each dialog first shows the live reading as a
 * percentage of the highest nominal gain until Confirm is pressed. Once the warm-up ends, it
 * collects 200 samples at each of four gains, from control bit 3 down to 0, switching gain between
 * plateaus and rewriting that gain's C1 coefficient each time. The outer fields hold what the
 * dialogs share: the charting model, the file paths, the channel index, the annotations and the
 * final snapshots. After the last channel, the coefficients are stored, annotations are added, a
 * calibration plate file is created and opened, and out-of-range coefficients are reported and
 * reset to defaults.
 */
package com.jalrivio.ruskin.ui.pages.solo3.factory.dialogs;

import com.jalrivio.ruskin.calibration.gcal.GainCalibrationSnapshot;
import com.jalrivio.ruskin.calibration.gcal.GainCalibrationStore;
import com.jalrivio.ruskin.calibration.gcal.Opt26CoefficientValidator;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSetEvent;
import com.jalrivio.ruskin.common.events.configuration.GainSwitchingEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSampleReceivedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.database.ICalibrationDao;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.CalibrationFileManager;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;
import com.jalrivio.ruskin.ui.pages.solo3.factory.listeners.GainOffsetCalibrationListener;
import com.jalrivio.ruskin.ui.swt.WidgetTask;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.progressbar.ProgressBarBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * run() only schedules the first dialog on the display thread, so it can be started from any
 * thread; later dialogs are created by the dialogs themselves.
 */
public class GainScalarDialogRunnable implements Runnable {

    private static final Logger LOG = Logger.getLogger(GainScalarDialogRunnable.class);

    /**
     * Samples whose timestamp falls within this many milliseconds after a gain switch request are
     * discarded as still settling.
     */
    private static final long SENSOR_TIME_TO_CHANGE_GAINS_MILLIS = 2_000L;

    /**
     * One minute of warm-up before samples are collected for the calibration.
     */
    private static final long WARM_UP_DELAY = 60_000L;

    /**
     * The instrument being calibrated; sample and removal events from other instruments are
     * filtered out by comparing serial IDs.
     */
    private OpticalClientModel instrument;

    /**
     * Set once by the first DatasetChartingModelSetEvent and set back to null by shutdown;
     * sampleReceived does nothing while it is null.
     */
    private DatasetChartingModel model;

    /**
     * Channels calibrated in list order; each dialog takes channels.get(index).
     */
    private List<L2RuskinChannel> channels;

    /**
     * Position in channels of the channel now being calibrated, shared by all dialogs;
     * getNextDialog advances it before building the next dialog.
     */
    private int index = 0;

    /**
     * Full path of the dataset file, empty until the charting model arrives; the plate file is
     * copied from it.
     */
    private String filePath = "";

    /**
     * Path of the calibration plate copy once created, so later calls reuse it instead of copying
     * again; stays empty if copying fails.
     */
    private String plateCalibrationFilePath = "";

    /**
     * The coefficients obtained by this run of the gain calibration, captured when
     * all channels have been calibrated.
     */
    private List<GainCalibrationSnapshot> snapshots = List.of();

    private Shell parentShell;

    private EventManager runnableManager;
    private final WidgetTask task;
    /**
     * Annotations from every channel and gain, kept here and added to the model only after the
     * last channel is done.
     */
    private final List<Annotation> annotations = new ArrayList<>();

    public GainScalarDialogRunnable(OpticalClientModel instrument, List<L2RuskinChannel> channels,
            Shell parentShell, WidgetTask task) {
        this.instrument = instrument;
        this.channels = channels;
        this.parentShell = parentShell;
        // Registers this runnable for events such as the charting model event; shutdown disposes
        // it.
        this.runnableManager = new EventManager(this);
        this.task = task;
    }

    @Subscribe
    public void getChartingModel(DatasetChartingModelSetEvent event) {
        // Only the first model is kept, so filePath and the DAO stay tied to the same dataset for
        // the whole run.
        if (model != null) {
            return; // already received the model once, do not accept second
        }

        model = event.getModel();
        filePath = model.getDataset().getFileFullPath();
    }

    public List<L2RuskinChannel> getOpticalSignalChannels() {
        return channels;
    }

    /**
     * Runs on the display thread: reopens the gain offset calibration, then opens the plate file,
     * creating it first if no path is cached.
     */
    protected void openCalibrationFiles() {
        Display.getDefault().asyncExec(() -> {
            GainOffsetCalibrationListener.openGainOffsetCalibration();
            openCalibrationPlateFile();
        });
    }

    @Override
    public void run() {
        GainScalarDialog gainScalarDialog = new GainScalarDialog(channels.get(0));
        // Only this first dialog gets a warm-up deadline; dialogs built in getNextDialog keep
        // warmUpEndTime at zero, so isWarmingUp returns false for them at once.
        gainScalarDialog.warmUpEndTime = System.currentTimeMillis() + WARM_UP_DELAY;
        Display.getDefault().asyncExec(gainScalarDialog::open);
    }

    /**
     * Requires model to be set; it goes through the currently open rsk file.
     */
    private ICalibrationDao getCalibrationDao() {
        return model.getRskFile().getCalibrationDao();
    }

    /**
     * Converts the copied file's database type from FULL to GAINCAL so that it is treated as a
     * gain calibration file.
     */
    private void fileTypeToCalibration(String filePath) {
        CalibrationFileManager manager = SQLiteDatasetManager.openCalibrationFile(filePath);
        manager.changeDbType(DBType.FULL, DBType.GAINCAL);
    }

    private void openCalibrationPlateFile() {
        // A blank cached path means no copy exists yet, so one is made; a failed copy returns
        // blank and nothing is opened.
        String file = plateCalibrationFilePath.isBlank() ? createCalibrationPlateFile() : plateCalibrationFilePath;

        if (!file.isBlank()) {
            new LoadFileAction().openFileAsync(file, false);
        }
    }
    
    private String createCalibrationPlateFile() {
        try {
            // Copies the dataset file with a "GP" calibration suffix; the path is cached only
            // after the type change succeeds.
            String file = FileUtilities.copyFileWithCalibrationSuffix(filePath, "GP");
            fileTypeToCalibration(file);
            plateCalibrationFilePath = file;
            return file;
        } catch (IOException e) {
            LOG.error("Failed to rename file to calibration name", e);
            return "";
        }
    }

    /**
     * Writes the in-memory core coefficients of every channel through the model's DAO, so the
     * model must not yet be cleared by shutdown.
     */
    private void updateCoefficientsInDB() {
        ICalibrationDao dao = getCalibrationDao();
        for (L2RuskinChannel channel : channels) {
            dao.updateCoreCoefficients(channel.getCalibration());
        }
    }

    /**
     * One dialog per channel; it is both the window and an event subscriber, and it moves through
     * three phases: nominal gain display, warm-up, then four 200-sample plateaus.
     */
    public class GainScalarDialog extends Dialog {

        private L2RuskinChannel channel;
        private EventManager eventManager;

        /**
         * Control bits run from NUM_GAINS - 1 down to 0, and the progress bar maximum equals this
         * count.
         */
        private static final int NUM_GAINS = 4;

        private static final int REFRESH_SLOWING_FACTOR = 16;

        /**
         * Number of additional attempts at a sample
         */
        private static final int RETRY_LIMIT = 3;

        /**
         * Latest raw reading of the channel while the nominal gain is being configured; shown
         * scaled by highestNominalGain.
         */
        private double gain = 0.0;

        /**
         * Counts retries over the dialog's life and is never reset, so at most three retries are
         * made in total before the run is aborted.
         */
        private int retryCount;

        /**
         * Wall-clock deadline set when a gain switch is requested; samples with earlier timestamps
         * are skipped.
         */
        private long gainSwitchEventMillis;

        /**
         * Timestamp (ms) at which the warm-up ends and sampling may begin.
         */
        private long warmUpEndTime;

        private Button confirmButton;
        private Button cancelButton;
        private Label positionLabel;
        private ProgressBar progressBar;

        public GainScalarDialog(L2RuskinChannel channel) {
            super(parentShell);
            // The style value is passed through as given.
            setShellStyle(51253);
            this.channel = channel;
            // Collection starts at the highest control bit and counts down to 0.
            this.controlBit = NUM_GAINS - 1;

            // Configured modules are indexed from 0 while channel indexes start at 1, hence the
            // minus one.
            highestNominalGain = getConfiguredModules().get(channel.getIndex() - 1).getNominalGain(controlBit);

            // The dialog subscribes itself here; getNextDialog, shutdown and instrument removal
            // dispose it so an old dialog stops handling samples.
            eventManager = new EventManager(this);
        }

        /**
         * Marks where a plateau's spread was too large, on the channel's own index.
         */
        private void addCalibrationErrorMarker(int channelIndex, long timestamp) {
            Marker marker = new Marker(L2EventType.CALIBRATION_GAIN_ERROR);
            marker.setChannelIndex(channelIndex);
            marker.setTimestamp(timestamp);
            model.getMarkerManager().insertMarkers(Collections.singletonList(marker));
        }

        private void calculateCorrectionCoefficientOnChannel(int referenceChannelIndex) {
            // Of the 200 collected samples, the ones at index 99 to 198 are used.
            List<Sample> filteredSamples = samples.subList(99, 199);
            // Uses the shared index, which matches this dialog's channel because the dialog was
            // built from channels.get(index).
            L2RuskinChannel channel = channels.get(referenceChannelIndex);

            List<Double> values = filteredSamples.stream()
                    .map(s -> channel.calculateRaw(model.getDataset(), s)).collect(Collectors.toList());

            Statistics statistics = new Statistics(values);
            // Mean of the raw values computed from the 100 kept samples; a NaN mean stops the run
            // by throwing, which sampleReceived catches and retries.
            double averageNominalGainZero = statistics.getMean();
            double[] coreCoefficients = channel.getCalibration().getCoreCoefficients();

            if (Double.isNaN(averageNominalGainZero)) {
                throw new IllegalStateException(String.format(
                        "An unexpected calculation occured in the calibration resulting in an invalid coefficient. Channel: %s%n%nC: %s%n%nSamples: %s%n%nCalculated raw: %s",
                        channel, Arrays.toString(coreCoefficients), filteredSamples, values));
            }

            // The first plateau, at control bit 3, becomes the reference that every lower gain is
            // scaled to.
            if (controlBit == 3) {
                // save the average we'll use to scale the rest of the gains
                highestNominalGainPlateau = averageNominalGainZero;
            }

            // Coefficients are stored in pairs per control bit, C0 at 2*bit and C1 at 2*bit+1, so
            // index 6 is C0 of bit 3.
            double highestGainC0 = coreCoefficients[6];
            double currentC0 = coreCoefficients[controlBit * 2];

            // define a new C1 that divides the new H-C0 signal from the raw value
            coreCoefficients[controlBit * 2 + 1] = (highestGainC0 + highestNominalGainPlateau - currentC0) / averageNominalGainZero;

            channel.getCalibration().setCoreCoefficients(coreCoefficients);
            // Marks the calibration time on each plateau, so the last plateau's time is the one
            // kept.
            channel.getCalibration().setCalibrationTime(System.currentTimeMillis());

            // create the annotations for the plateau used at this gain
            annotations.addAll(createAnnotations(filteredSamples, channel));

            // check if the standard deviation is within the acceptable range for the nominal gain and if not, add a marker/message
            calculateErrorNotationsIfPresent(filteredSamples, channel);
        }

        private void calculateErrorNotationsIfPresent(List<Sample> samples, L2RuskinChannel channel) {
            // The check uses the channel's stored readings, not the raw values used for the
            // coefficient.
            List<Number> values = samples.stream()
                    .map(s -> s.getReading(channel.getIndex())).collect(Collectors.toList());

            Statistics statistics = new Statistics(values);
            float nominalGain = getConfiguredModules().get(channel.getIndex() - 1).getNominalGain(controlBit);
            // The limit shrinks as gain grows: at a nominal gain of 10 the standard deviation must
            // stay at or below 0.002. The marker is placed at the last kept sample.
            if (statistics.getStandardDeviation() > 0.02 / nominalGain) {
                addCalibrationErrorMarker(channel.getIndex(), samples.get(99).getTimestamp());
                LOG.warn(String.format("The calculated plateau for channel %d is outside the acceptable standard deviation.", channel.getIndex()));
            }
        }

        private List<Annotation> createAnnotations(List<Sample> samples, L2RuskinChannel channel) {
            // With the 100-sample list, index 99 is the last sample, so both annotations span the
            // whole kept plateau.
            long start = samples.get(0).getTimestamp();
            long end = samples.get(99).getTimestamp();

            // The gain is truncated to an int for the title, so a gain of 2.5 shows as 2x.
            int gainFactor = (int) instrument.getDescription().getModule(channel.getAddress()).getNominalGain(controlBit);

            String title = String.format("%s %dx Gain Scalar Calibration", channel.getSensorWavelength(), gainFactor);

            Annotation calibrationAnnotation = new Annotation(-1, start, end, title, "", AnnotationType.CALIBRATION, -1, false);
            calibrationAnnotation.setCalibrationChannelIndex(channel.getIndex());
            calibrationAnnotation.setDirty(true);

            Annotation calibrationPlateauAnnotation = new Annotation(-1, start, end, title, "", AnnotationType.CALIBRATION_PLATEAU, model.getAnnotations().size(), false);
            calibrationPlateauAnnotation.setCalibrationChannelIndex(channel.getIndex());
            calibrationPlateauAnnotation.setDirty(true);

            // The plateau annotation becomes a child of the calibration annotation, and both are
            // returned so that both are added to the model.
            calibrationAnnotation.addChild(calibrationPlateauAnnotation);

            return List.of(calibrationAnnotation, calibrationPlateauAnnotation);
        }
        
        @Override
        protected void cancelPressed() {
            // shutdown stops streaming and closes the dialog before the gain offset calibration is
            // reopened and the task is marked complete.
            shutdown();
            Display.getDefault().asyncExec(() -> GainOffsetCalibrationListener.openGainOffsetCalibration());
            task.complete();
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            parent.setLayoutData(new GridData(SWT.END, SWT.END, false, false));

            confirmButton = createButton(parent, IDialogConstants.OK_ID, "Confirm", true);
            // Confirm stays disabled until the first sample arrives in the nominal gain phase.
            confirmButton.setEnabled(false);
            cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
        }

        @Override
        protected Point getInitialLocation(Point initialSize) {
            // Centers the dialog on the anchor monitor rather than on the parent's default
            // position.
            Rectangle bounds = getAnchorMonitorBounds();
            return new Point(bounds.x + (bounds.width - initialSize.x) / 2,
                    bounds.y + (bounds.height - initialSize.y) / 2);
        }

        @Override
        protected void initializeBounds() {
            // The location is set again after the default bounds are computed, so the dialog is
            // centered on its final size.
            super.initializeBounds();

            Rectangle bounds = getAnchorMonitorBounds();
            Point size = getShell().getSize();
            getShell().setLocation(bounds.x + (bounds.width - size.x) / 2,
                    bounds.y + (bounds.height - size.y) / 2);
        }

        /**
         * Prefers the active workbench window, then the parent shell, then the primary monitor;
         * each step skips a null or disposed shell.
         */
        private Rectangle getAnchorMonitorBounds() {
            Shell anchor = null;

            if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
                anchor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            }

            if ((anchor == null || anchor.isDisposed()) && parentShell != null && !parentShell.isDisposed()) {
                anchor = parentShell;
            }

            if (anchor != null && !anchor.isDisposed()) {
                return anchor.getMonitor().getBounds();
            }

            return Display.getDefault().getPrimaryMonitor().getBounds();
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            getShell().setText(String.format("Gain Plate Adjustment: %s", getSensorWavelength()));
            getShell().setMinimumSize(235, 150);

            Composite container = CompositeBuilder.getBuilder(area)
                    .withNumColumns(1)
                    .withBackground(null)
                    .withGrabExcessHorizontalSpace(true)
                    .withGrabExcessVerticalSpace(true)
                    .build();

            Group positionGroup = GroupBuilder.getBuilder(container)
                    .withText("% of Maximum Nominal Gain")
                    .withBackground(null)
                    .withHorizontalAlignment(SWT.FILL)
                    .withGrabExcessHorizontalSpace(true)
                    .build();

            // The placeholder text sizes the label before real percentages arrive.
            positionLabel = LabelBuilder.getBuilder(positionGroup)
                    .withText("00.000000")
                    .withWidthHint(220)
                    .withBackground(null)
                    .withHorizontalAlignment(SWT.CENTER)
                    .withGrabExcessHorizontalSpace(true)
                    .build();

            // Hidden until the first plateau completes.
            progressBar = ProgressBarBuilder.getBuilder(container)
                    .withMaximum(NUM_GAINS)
                    .withVisibility(false)
                    .build();

            return area;
        }

        private void finalizeProcessing() {
            // On the display thread the order matters: shutdown closes the rsk file before it is
            // copied, the copy's path is cached for openCalibrationFiles, and the failure report
            // receives that path.
            Display.getDefault().asyncExec(() -> {
                shutdown();
                reportFailedRun(createCalibrationPlateFile());
                openCalibrationFiles();
                task.complete();
            });
        }

        /**
         * Handles a coefficient set found to be out of range: the failures are logged, the run
         * is reported to the calibration store and the default coefficients are restored.
         *
         * @param calibrationFile the path of the calibration file, or blank if none was created
         */
        private void reportFailedRun(String calibrationFile) {
            // An empty failure text means every snapshot is in range, so nothing is reported or
            // reset.
            String failures = Opt26CoefficientValidator
                    .collectFailures(GainCalibrationSnapshot.channelsOf(snapshots));
            if (failures.isEmpty()) {
                return;
            }

            LOG.warn(String.format(
                    "Instrument: %s - the gain calibration coefficients are outside the expected range:%n%s",
                    instrument.getSerialID(), failures));

            // When the copy failed, the path the copy would have had is reported instead.
            GainCalibrationStore.reportFailedRun(instrument, snapshots,
                    calibrationFile.isBlank()
                            ? FileUtilities.calibrationFilePath(filePath, "GP")
                            : calibrationFile,
                    false);

            instrument.updateChannelCoefficientsToDefault();
            LOG.info(String.format(
                    "Instrument: %s - reverted the calibration coefficients to their defaults",
                    instrument.getSerialID()));
        }

        private List<AbstractFEModule> getConfiguredModules() {
            return instrument.getDescription().getConfiguredModulesAsList();
        }

        public double getGain() {
            return gain;
        }

        private long getInstrumentSamplingPeriod() {
            return instrument.getLoggingSamplingPeriod();
        }

        /**
         * The old dialog stops receiving events and closes before its successor opens; the next
         * dialog starts again in the nominal gain phase with fresh samples.
         */
        private void getNextDialog() {
            index++;
            eventManager.dispose();
            close();

            GainScalarDialog nextDialog = new GainScalarDialog(channels.get(index));
            Display.getDefault().asyncExec(nextDialog::open);
        }

        private String getSensorWavelength() {
            return channel.getSensorWavelength();
        }

        @Subscribe
        public void handleEvent(InstrumentRemovedEvent event) {
            // Only removal of this dialog's instrument ends the run; the task is completed without
            // the shutdown steps.
            if (instrument.getSerialID().equals(event.getInstrument().getSerialID())) {
                // the instrument is removed and cannot be used in this dialog
                eventManager.dispose();
                close();
                task.complete();
            }
        }

        private boolean isConfiguringNominalGain() {
            return configuringNominalGain;
        }

        /**
         * Keeps the gain plate adjustment dialog idle until the warm-up period has elapsed.
         * While warming up, no samples are collected and the remaining time is shown.
         *
         * @param sampleTimestamp timestamp of the sample currently being processed (ms)
         * @return true if the sensor is still warming up, false once sampling may begin
         */
        private boolean isWarmingUp(long sampleTimestamp) {
            // Compares the sample timestamp against a deadline taken from the system clock in
            // run().
            if (sampleTimestamp >= warmUpEndTime) {
                return false;
            }
            // Rounds remaining time up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 =
            // 2.
            long secondsRemaining = Math.max(0L, (warmUpEndTime - sampleTimestamp + 999L) / 1000L);
            positionLabel.setText(String.format("Warming up - %d second%s remaining",
                    secondsRemaining, secondsRemaining == 1L ? "" : "s"));
            return true;
        }

        @Override
        protected void okPressed() {
            // Overridden so the dialog stays open: Confirm only leaves the nominal gain phase and
            // starts collection from an empty list.
            confirmButton.setEnabled(false);
            configuringNominalGain = false;
            samples.clear();
        }

        private void restoreInstrumentState() {
            // Queued after finalizeProcessing's task, so the instrument configuration is restored
            // after shutdown and file handling.
            Display.getDefault().asyncExec(
                    () -> instrument.restoreConfiguration(false));
        }

        @Subscribe(topic = "com/jalrivio/ruskin/events/instrument/sample/RECEIVED")
        public void sampleReceived(InstrumentSampleReceivedEvent event) {
            // A null samples list marks a finished run, so late events are dropped.
            if (model == null || samples == null
                    || !event.getSerialId().equals(instrument.getSerialID())) {
                return;
            }

            if (slowUISampling()) {
                return;
            }

            try {
                Sample sample = event.getSample(model, true);

                if (isConfiguringNominalGain()) {
                    // The first sample in this phase enables Confirm; later samples leave it
                    // enabled.
                    if (!confirmButton.isEnabled()) {
                        confirmButton.setEnabled(true);
                    }
                    setGain(sample.getReading(channel.getIndex()));

                    // The reading times the highest nominal gain, as a percentage, to five
                    // decimals.
                    positionLabel.setText(String.format("%.5f", gain * highestNominalGain * 100));
                } else {
                    if (isWarmingUp(event.getSampleTimestamp())) {
                        return;
                    }

                    // we don't want samples that are still switching from the previous gain
                    if (gainSwitchEventMillis > event.getSampleTimestamp()) {
                        return;
                    }

                    samples.add(sample);

                    // Every 200 samples completes one plateau; the coefficient uses samples 99 to
                    // 198.
                    if (samples.size() >= 200) {
                        calculateCorrectionCoefficientOnChannel(index);
                        updateProgressBar();

                        // Bits 3, 2 and 1 switch to the next lower gain; bit 0 finishes the
                        // channel.
                        if (controlBit > 0) {
                            swapGainsAndCollect();
                        } else {
                            if (index < channels.size() - 1) {
                                getNextDialog();
                            } else {
                                // Setting samples to null stops further processing before the
                                // asynchronous finishing steps run.
                                samples = null;

                                // capture the coefficients of this run and store them in the calibration file
                                snapshots = GainCalibrationSnapshot.of(channels);
                                updateCoefficientsInDB();

                                // add the annotations to the model so that they show in the UI
                                annotations.forEach(a -> {
                                    model.addAnnotation(a);
                                    model.updateAnnotation(a);
                                });

                                finalizeProcessing();
                                restoreInstrumentState();
                            }
                        }

                    }
                }

            } catch (Exception e) {
                // Retries process the same event again recursively; after three retries in total,
                // the user is notified and the run is shut down.
                if (retryCount++ < RETRY_LIMIT) {
                    LOG.debug("Gain calibration error: " + e.getMessage());
                    sampleReceived(event);
                } else {
                    UserNotification.error("Gain calibration error",
                            "Ruskin failed during the gain calibration process. Please reattempt the calibration.");
                    shutdown();
                    task.complete();
                }
            }
        }

        private void updateProgressBar() {
            if (progressBar.isDisposed()) {
                return;
            }
            if (!progressBar.isVisible()) {
                progressBar.setVisible(true);
            }
            // After bit 3 the bar shows 1 of 4; after bit 0 it shows 4 of 4.
            progressBar.setSelection(NUM_GAINS - controlBit);
        }

        public void setGain(double gain) {
            this.gain = gain;
        }

        private void shutdown() {
            try {
                // Stops logging and serial streaming so the instrument stops sending samples;
                // failures are logged and shutdown continues.
                instrument.setLoggingEnabled(false);
                instrument.setIsSerialStreamingEnabled(false);
            } catch (RBRFatalException | RBRErrorException e) {
                LOG.error("Failed to disable logging", e);
            }

            if (model != null) {
                model.getRskFile().close();
            }

            model = null;

            eventManager.dispose();
            // Disposes both the dialog's and the runnable's subscriptions, so this instance gets
            // no more model or sample events.
            runnableManager.dispose();

            close();
        }

        private boolean slowUISampling() {
            if (!isConfiguringNominalGain()) {
                return false;
            }

            // The label is refreshed only on some samples while the nominal gain is being
            // configured. When getInstrumentSamplingPeriod() / 16 is 2, two samples are skipped and
            // every third sample updates the label. When the quotient is 0, every sample updates
            // it.
            if (samplesSinceUpdate < getInstrumentSamplingPeriod() / REFRESH_SLOWING_FACTOR) {
                samplesSinceUpdate++;
                return true;
            }

            samplesSinceUpdate = 0;
            return false;
        }

        private void swapGainsAndCollect() {
            // Decrements first so the switch targets the next lower gain; clearing makes the next
            // 200 samples belong to it alone.
            controlBit--;
            updateGainOnChannel(controlBit);
            samples.clear();
        }

        private void updateGainOnChannel(int controlBit) {
            int channelIndex = channel.getIndex();
            float gain = getConfiguredModules().get(channelIndex - 1).getNominalGain(controlBit);
            String serialId = instrument.getSerialID();
            EventManager.sync(new GainSwitchingEvent(this, serialId, channelIndex, gain));
            // The settling window starts from the wall-clock time after the switch event is
            // dispatched.
            gainSwitchEventMillis = System.currentTimeMillis() + SENSOR_TIME_TO_CHANGE_GAINS_MILLIS;
        }

        private void writeCalibrationCoefficients() {
            IL2Calibration[] calibrations = getOpticalSignalChannels().stream().map(L2RuskinChannel::getCalibration).toArray(IL2Calibration[]::new);

            try {
                instrument.setCalibrationCoefficients(calibrations);
            } catch (RBRFatalException | RBRWarningException | RBRErrorException e) {
                LOG.error("Instrument failed to set calibration coefficients", e);
            }

            updateCoefficientsInDB();
        }

        /**
         * Current control bit, from 3 down to 0; it picks the coefficient pair and the nominal
         * gain.
         */
        private int controlBit;
        private float highestNominalGain;
        /**
         * Stays at -1 until the bit 3 plateau sets it; lower gains depend on it being set first.
         */
        double highestNominalGainPlateau = -1;

        /**
         * True while the live percentage is shown; okPressed clears it to start warm-up and
         * collection.
         */
        private boolean configuringNominalGain = true;
        private List<Sample> samples = new ArrayList<>();
        /**
         * Counts skipped samples between label refreshes in slowUISampling.
         */
        private int samplesSinceUpdate = 0;
    }

}
