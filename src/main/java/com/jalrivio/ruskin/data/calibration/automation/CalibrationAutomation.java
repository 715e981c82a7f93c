/*
 * Collects a fixed number of live samples from one instrument, has a subclass turn them into
 * calibration coefficients, and then runs the approval round trip through events. A charting-model
 * event must arrive first, because samples are ignored while no model is set. Once enough samples
 * have arrived, coefficients are computed, streaming is switched off, and a verification request
 * is posted asynchronously. Approval schedules one store job per calibration channel; approval and
 * rejection both dispose the event manager. The second half of the sample list is the plateau,
 * used for the averages and for the annotations.
 */
package com.jalrivio.ruskin.data.calibration.automation;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationVerificationApprovedEvent;
import com.jalrivio.ruskin.common.events.calibration.CalibrationVerificationRejectedEvent;
import com.jalrivio.ruskin.common.events.calibration.CalibrationVerificationRequestedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSetEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSampleReceivedEvent;
import com.jalrivio.ruskin.common.events.progress.ProgressTracker;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.job.calibration.StoreCalibrationJob;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.sensors.WriteSettingsAndEnabledModelThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A base class for calibration automations. Each subclass must implement a way to compute calibration coefficients using
 * a certain number of samples from the given instrument.
 *
 */
public abstract class CalibrationAutomation {
    private static final Logger LOG = Logger.getLogger(CalibrationAutomation.class);
    protected final ProgressTracker progressTracker;
    protected final ClientL2Model instrument;
    private final String serialId;
    private final EventManager eventManager;
    private final List<L2RuskinChannel> channels;
    private DatasetChartingModel chartingModel;
    /**
     * Becomes null once the calibration is computed, so later samples are dropped; it is replaced
     * only by the first charting-model event.
     */
    private List<Sample> samples = new ArrayList<>();
    private String filePath = "";

    protected CalibrationAutomation(ClientL2Model instrument, List<L2RuskinChannel> channels,
            ProgressTracker progressTracker) {
        // Disposed in shutdown(), which runs after either an approval or a rejection event.
        this.eventManager = new EventManager(this);
        this.progressTracker = progressTracker;
        this.instrument = instrument;
        this.serialId = instrument.getSerialID();
        // A null channel list becomes an empty one, so subclasses can stream over getChannels()
        // without a null check.
        this.channels = Optional.ofNullable(channels).orElse(Collections.emptyList());

        // One progress unit for each sample to gather; handleSampleReceived completes one unit per
        // accepted sample.
        progressTracker.addStage(getSampleSize(), Optional.of("Gathering samples"));
    }

    private Annotation createAnnotation(int channelIndex, AnnotationType annotationType, long startingSampleTime,
            long endingSampleTime, int parentId) {
        // The annotation takes the subclass title, the two timestamps and the parent id, with id
        // -1 and an empty second text argument.
        Annotation annotation = new Annotation(-1, startingSampleTime, endingSampleTime, getAnnotationTitle(), "",
                annotationType, parentId, false);
        annotation.setCalibrationChannelIndex(channelIndex);
        annotation.setDirty(true);
        return annotation;
    }

    /**
     * Does nothing unless the list holds more than half the sample size; for a size of 60 that
     * means at least 31 samples. Both annotations then span the timestamps of samples 30 through
     * 59, the plateau half.
     */
    public void addAnnotation(List<Sample> samples, int channelIndex) {
        if (samples == null || samples.size() <= getSampleSize() / 2) {
            return;
        }
        progressTracker.addStage(1, Optional.of("Adding annotations"));

        long startingSampleTimestamp = samples.get(getSampleSize() / 2).getTimestamp();
        long endingSampleTimestamp = samples.get(getSampleSize() - 1).getTimestamp();

        Annotation calibrationAnnotation = createAnnotation(channelIndex, AnnotationType.CALIBRATION,
                startingSampleTimestamp, endingSampleTimestamp, -1);
        // The plateau annotation takes the calibration annotation's current id as its parent id
        // and is attached to it as a child before both go to the chart.
        Annotation plateauAnnotation = createAnnotation(channelIndex, AnnotationType.CALIBRATION_PLATEAU,
                startingSampleTimestamp, endingSampleTimestamp, calibrationAnnotation.getId());
        calibrationAnnotation.addChild(plateauAnnotation);

        chartingModel.addAnnotation(calibrationAnnotation);
        chartingModel.addAnnotation(plateauAnnotation);
        chartingModel.updateAnnotation(calibrationAnnotation);
        chartingModel.updateAnnotation(plateauAnnotation);
        progressTracker.complete(1);
    }

    protected abstract List<IL2Calibration> calculateCalibrationCoefficients();

    /**
     * Returns early when neither logging nor streaming is on. Otherwise it clears the serial and
     * USB streaming flags on the model and writes the settings by calling run() directly, so the
     * write finishes before the verification request is sent. A failed write is only logged, and
     * calibration still goes on to the UI.
     */
    private void disableInstrument() {
        if (!instrument.isLoggingEnabled() && !instrument.isStreamingEnabled()) {
            return;
        }
        if (instrument.isSerialStreamingEnabled()) {
            instrument.setIsSerialStreamingEnabled(false);
        }
        if (instrument.isUSBStreamingEnabled()) {
            instrument.setIsUSBStreamingEnabled(false);
        }

        try {
            final WriteSettingsAndEnabledModelThread dialog =
                    new WriteSettingsAndEnabledModelThread(instrument, instrument.getInstrumentState(), true);
            dialog.run();
        } catch (RBRInstrumentException e) {
            LOG.error("Failed to disable logger: " + e.getMessage());
        }
    }

    protected abstract String getAnnotationTitle();

    /**
     * Averages one channel's readings over sample indices size/2 up to size-1; for 60 samples that
     * is 30 readings, from index 30 to 59. An empty range gives 0.0. The sample list must still
     * hold at least getSampleSize() samples, so this only works before handleSampleReceived nulls
     * it.
     */
    public double getAveragePlateauValueForChannelIndex(int channelIndex) {
        List<Sample> filteredSamples = samples.subList(getSampleSize() / 2, getSampleSize());
        return filteredSamples.stream().mapToDouble(sample -> sample.getReading(channelIndex)).average().orElse(0.0);
    }

    public abstract List<L2RuskinChannel> getCalibrationChannels();

    protected List<L2RuskinChannel> getChannels() {
        return channels;
    }

    /**
     * Handles an event despite its name. Only the first model is kept; it starts a fresh sample
     * list and records the dataset's file path.
     */
    @Subscribe
    public void getChartingModel(DatasetChartingModelSetEvent event) {
        if (chartingModel != null) {
            return;
        }
        this.chartingModel = event.getModel();
        this.samples = new ArrayList<>();
        this.filePath = chartingModel.getDataset().getFileFullPath();
    }

    protected List<Sample> getSamples() {
        return samples;
    }

    /**
     * The default store job; subclasses may return a different job type.
     */
    protected Job getStoreCalibrationJob(L2RuskinChannel channel) {
        return new StoreCalibrationJob(instrument, channel);
    }

    /**
     * The number of samples gathered before coefficients are calculated; its lower half is
     * discarded and its upper half is the plateau.
     */
    abstract int getSampleSize();

    @Subscribe
    public void handleApprovedCalibration(CalibrationVerificationApprovedEvent event) {
        // getCalibrationChannels() is called again in the loop, so each call recomputes the list.
        // Progress is completed as each job is scheduled, not when it finishes.
        progressTracker.addStage(getCalibrationChannels().size(),
                Optional.of("Writing calibration coefficients to instrument"));
        getCalibrationChannels().forEach(channel -> {
            Job storeCalibrationJob = getStoreCalibrationJob(channel);
            // Each job is marked as a system job and scheduled, so the loop does not wait for any
            // write to finish.
            storeCalibrationJob.setSystem(true);
            storeCalibrationJob.schedule();
            progressTracker.complete(1);
        });
        shutdown();
    }

    @Subscribe
    public void handleRejectedCalibration(CalibrationVerificationRejectedEvent event) {
        shutdown();
    }

    @Subscribe
    public void handleSampleReceived(InstrumentSampleReceivedEvent event) {
        // Samples from other instruments on the same event stream are ignored.
        if (!serialId.equals(event.getSerialId())) {
            return;
        }
        if (samples == null || chartingModel == null) {
            return;
        }

        // The sample is added and one progress unit completed before the threshold is checked, so
        // the stage fills exactly as the last required sample arrives.
        samples.add(event.getSample(chartingModel, true));

        progressTracker.complete(1);
        if (samples.size() >= getSampleSize()) {
            // Coefficients are computed before samples is nulled, since the plateau averages and
            // annotations read the sample list.
            List<IL2Calibration> calibrations = calculateCalibrationCoefficients();
            disableInstrument();
            sendCalibrationToUI(calibrations);
            // From here on no further samples are accepted: the guard above sees null, and the
            // list cannot be reset because chartingModel is already set.
            samples = null;
            progressTracker.addStage(1, Optional.of("Completed"));
            progressTracker.complete(1);
        }
    }

    private void sendCalibrationToUI(List<IL2Calibration> calibrations) {
        EventManager.async(new CalibrationVerificationRequestedEvent(this, calibrations));
    }

    private void shutdown() {
        eventManager.dispose();
    }
}
