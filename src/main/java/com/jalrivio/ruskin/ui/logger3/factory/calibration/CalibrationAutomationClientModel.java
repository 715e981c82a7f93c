/*
 * Abstract base for automated calibration runs on an L2 instrument, with subclasses supplying
 * setupInstrument. configure resets the chosen channels to default core coefficients on the UI
 * thread, then calls setupInstrument, then starts sampling. A CalibrationVerificationRejectedEvent
 * leads to shutdown, which stops streaming and sampling and disposes the event manager. Each step
 * reports to the shared ProgressTracker as its own single-step stage.
 */
package com.jalrivio.ruskin.ui.logger3.factory.calibration;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationVerificationRejectedEvent;
import com.jalrivio.ruskin.common.events.progress.ProgressTracker;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.sensors.WriteSettingsAndEnabledModelThread;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public abstract class CalibrationAutomationClientModel {

    private static final Logger LOG = Logger.getLogger(CalibrationAutomationClientModel.class);

    private final ClientL2Model instrument;
    private final ProgressTracker progressTracker;
    private final List<Integer> calibrationChannelIndicies;
    private final EventManager eventManager = new EventManager(this);

    protected CalibrationAutomationClientModel(final ClientL2Model instrument,
                                               final List<Integer> calibrationChannelIndicies,
                                               final ProgressTracker progressTracker) {
        this.instrument = instrument;
        this.progressTracker = progressTracker;
        // A null channel list becomes an empty list, so the reset step always gets a non-null
        // list.
        this.calibrationChannelIndicies = Optional.ofNullable(calibrationChannelIndicies).orElse(Collections.emptyList());
    }

    protected ClientL2Model getInstrument() {
        return instrument;
    }

    @Subscribe
    public void handleRejectedCalibration(final CalibrationVerificationRejectedEvent event) {
        // The only path to shutdown here is a rejected verification event.
        shutdown();
    }

    private void openCalibrationFile() {
    }

    private void resetCalibrations() {
        // syncExec runs the reset on the SWT UI thread and blocks the caller until it ends, so the
        // reset is done before setupInstrument runs.
        Display.getDefault().syncExec(() -> {
            progressTracker.addStage(1, Optional.of("Resetting calibrations"));
            instrument.updateChannelsToDefaultCoreCoefficients(calibrationChannelIndicies);
            progressTracker.complete(1);
        });
    }

    public void configure() {
        // A three-step stage is added for the whole run before the steps below add their own
        // single-step stages.
        progressTracker.addStage(3, Optional.of("Configuring"));
        resetCalibrations();
        setupInstrument();
        startInstrumentSampling();
    }

    abstract void setupInstrument();

    protected void shutdown() {
        progressTracker.addStage(1, Optional.of("Shutting down"));
        stopInstrumentSampling();
        eventManager.dispose();
        progressTracker.complete(1);
    }

    private void startInstrumentSampling() {
        progressTracker.addStage(1, Optional.of("Starting instrument sampling"));
        // Serial streaming is switched on only for instruments that have it.
        if (instrument.hasSerialStreaming()) {
            instrument.setIsSerialStreamingEnabled(true);

        }
        try {
            // run is called directly, so the settings write finishes on the calling thread before
            // the stage is marked complete. An RBRFatalException is logged and the stage still
            // completes.
            new WriteSettingsAndEnabledModelThread(instrument, instrument.getInstrumentState(), true).run();
        } catch (RBRFatalException e) {
            LOG.error(e.getMessage());
        }
        progressTracker.complete(1);
    }

    private void stopInstrumentSampling() {
        // Streaming is turned off first, whatever the logging state.
        if (instrument.isSerialStreamingEnabled()) {
            instrument.setIsSerialStreamingEnabled(false);
        }

        // If logging is not enabled, no settings are written to the instrument.
        if (!instrument.isLoggingEnabled()) {
            return;
        }
        // Turn off sampling with the instrument
        try {
            new WriteSettingsAndEnabledModelThread(instrument, instrument.getInstrumentState(), true).run();
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
    }
}
