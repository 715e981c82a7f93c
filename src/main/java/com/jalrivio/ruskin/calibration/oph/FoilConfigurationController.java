/*
 * Applies one foil to a list of optical pH instruments in parallel, with one executor task per
 * instrument. Each task walks a fixed sequence: stop logging, write the foil, write the sensor
 * code, then update the calibration coefficients. It stops at the first failure and reports
 * WORKING, then DONE, or ERROR with a reason. The tasks share two counters. One feeds the overall
 * progress. The other tracks unfinished tasks, so the listener's complete is called once, after
 * the last task ends, whether it succeeded or failed.
 */
package com.jalrivio.ruskin.calibration.oph;

import com.jalrivio.calibration.pyroscience.Foil;
import com.jalrivio.calibration.pyroscience.FoilConfiguration;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Runs the foil write on every selected instrument. For each instrument it stops logging,
 * writes the foil configuration and sensor code, then updates the pH calibration
 * coefficients and, when the instrument reports a corrected pH channel, the corrected
 * calibration coefficients, which are then passed to the recorder. It reports a
 * per-instrument status and an overall progress count to the listener.
 */
public class FoilConfigurationController {
    private static final Logger LOG = Logger.getLogger(FoilConfigurationController.class);

    /**
     * Steps per instrument reported through the listener's progress: stopping the instrument,
     * writing the foil, writing the sensor code, and updating the calibration.
     */
    public static final int WRITE_STEPS_PER_INSTRUMENT = 4;

    private final FoilConfigurationListener listener;
    private final Executor executor;
    private final FoilCalibrationRecorder recorder;

    public FoilConfigurationController(FoilConfigurationListener listener, Executor executor) {
        this(listener, executor, new SalesforceFoilCalibrationRecorder());
    }

    public FoilConfigurationController(FoilConfigurationListener listener, Executor executor, FoilCalibrationRecorder recorder) {
        this.listener = listener;
        this.executor = executor;
        this.recorder = recorder;
    }

    /**
     * An empty list calls complete on the caller's thread right away; otherwise this returns after
     * queuing the tasks, and completion comes from whichever task finishes last.
     */
    public void apply(List<OpHClientModel> instruments, Foil foil, int temperatureMilliC, int pressureMicrobar, int salinityMilligramsPerLitre) {
        if (instruments.isEmpty()) {
            listener.complete();
            return;
        }

        // The total assumes four steps per instrument, so 3 instruments give 12. An instrument
        // that fails or is skipped reports fewer steps, so the final count can stay below the
        // total.
        final int totalSteps = instruments.size() * WRITE_STEPS_PER_INSTRUMENT;
        final AtomicInteger worked = new AtomicInteger();
        // Counts tasks still running; decrementAndGet hands zero to exactly one task, so complete
        // fires once.
        final AtomicInteger remaining = new AtomicInteger(instruments.size());

        for (OpHClientModel instrument : instruments) {
            executor.execute(() -> {
                try {
                    run(instrument, foil, temperatureMilliC, pressureMicrobar, salinityMilligramsPerLitre, worked, totalSteps);
                } catch (RuntimeException e) {
                    LOG.error(String.format("Unexpected error processing %s: %s", instrument.getSerialID(), e.getMessage()), e);
                } finally {
                    if (remaining.decrementAndGet() == 0) {
                        listener.complete();
                    }
                }
            });
        }
    }

    private void run(OpHClientModel instrument, Foil foil, int temperatureMilliC, int pressureMicrobar, int salinityMilligramsPerLitre, AtomicInteger worked, int totalSteps) {
        listener.updateStatus(instrument, OpHOperationStatus.WORKING, "", null);

        Optional<L2RuskinChannel> phChannel = instrument.getPhChannel();
        // Without a pH channel nothing is written and no progress steps are reported for this
        // instrument.
        if (phChannel.isEmpty()) {
            LOG.error(String.format("Foil write skipped: missing pH channel on %s", instrument.getSerialID()));
            listener.updateStatus(instrument, OpHOperationStatus.ERROR, "", FoilWriteFailureReason.UNKNOWN);
            return;
        }

        // Order matters: logging is turned off before any write, and each step reports progress
        // only after it returns, so a failed step leaves the later steps unrun and unreported.
        try {
            stopInstrument(instrument);
            reportProgress(worked, totalSteps);
            // The configuration returned by the instrument, not the input foil, is what the
            // calibration coefficients are derived from.
            FoilConfiguration written = instrument.writeFoilConfiguration(foil, temperatureMilliC, pressureMicrobar, salinityMilligramsPerLitre);
            reportProgress(worked, totalSteps);
            writeSensorCode(instrument, phChannel.get(), foil);
            reportProgress(worked, totalSteps);
            updateCalibration(instrument, phChannel.get(), written);
            reportProgress(worked, totalSteps);
        } catch (FoilWriteException e) {
            LOG.error(String.format("Failed to write foil to %s: %s", instrument.getSerialID(), e.getMessage()), e);
            listener.updateStatus(instrument, OpHOperationStatus.ERROR, e.getMessage(), e.getReason());
            return;
        } catch (RuntimeException e) {
            LOG.error(String.format("Unexpected error writing foil to %s: %s", instrument.getSerialID(), e.getMessage()), e);
            listener.updateStatus(instrument, OpHOperationStatus.ERROR, "", FoilWriteFailureReason.UNKNOWN);
            return;
        }

        listener.updateStatus(instrument, OpHOperationStatus.DONE, "", null);
    }

    private void reportProgress(AtomicInteger worked, int totalSteps) {
        listener.updateProgress(worked.incrementAndGet(), totalSteps);
    }

    private void stopInstrument(OpHClientModel instrument) throws FoilWriteException {
        // An instrument that is not logging needs no change and counts as stopped.
        if (!instrument.isLoggingEnabled()) {
            return;
        }

        try {
            instrument.setLoggingEnabled(false);
        } catch (RBRErrorException | RBRFatalException e) {
            throw new FoilWriteException("Failed to stop the instrument before writing the foil", e);
        }
    }

    private void updateCalibration(OpHClientModel instrument, L2RuskinChannel phChannel, FoilConfiguration written) throws FoilWriteException {
        IL2Calibration calibration = phChannel.getCalibration();
        if (calibration == null) {
            throw new FoilWriteException(FoilWriteFailureReason.UNKNOWN, "pH channel has no calibration to update", null);
        }

        // The nine coefficients come from the written registers. The calibration time is the local
        // clock at this moment, not a time reported by the instrument.
        calibration.setCoreCoefficients(FoilConfigurationCalibrationMapper.map(written));
        calibration.setCalibrationTime(System.currentTimeMillis());
        try {
            instrument.writeCalibrationCoefficients(calibration);
        } catch (InstrCommException e) {
            throw new FoilWriteException(FoilWriteFailureReason.from(e), "Calibration coefficients failed to write", e);
        }

        // Runs only after the main calibration is written; if the corrected write then fails, the
        // main coefficients stay on the instrument while the status becomes ERROR.
        updateCorrectedCalibration(instrument, written);
    }

    /**
     * Writes the corrected-pH calibration using the pKa values from the written foil, when
     * the instrument reports a corrected pH channel. An absent channel is a no-op.
     */
    private void updateCorrectedCalibration(OpHClientModel instrument, FoilConfiguration written) throws FoilWriteException {
        Optional<L2RuskinChannel> correctedChannel = instrument.getCorrectedPhChannel();
        if (correctedChannel.isEmpty()) {
            return;
        }

        IL2Calibration correctedCalibration = correctedChannel.get().getCalibration();
        if (correctedCalibration == null) {
            throw new FoilWriteException(FoilWriteFailureReason.UNKNOWN, "corrected pH channel has no calibration to update", null);
        }

        correctedCalibration.setCoreCoefficients(FoilConfigurationCalibrationMapper.mapCorrected(written));
        correctedCalibration.setCalibrationTime(System.currentTimeMillis());
        try {
            instrument.writeCalibrationCoefficients(correctedCalibration);
        } catch (InstrCommException e) {
            throw new FoilWriteException(FoilWriteFailureReason.from(e), "Corrected calibration coefficients failed to write", e);
        }

        // Recording happens only after a successful corrected write, so an instrument without a
        // corrected pH channel is never recorded.
        recorder.record(instrument, correctedChannel.get());
    }

    private void writeSensorCode(OpHClientModel instrument, L2RuskinChannel phChannel, Foil foil) throws FoilWriteException {
        String sensorCode = foil.sensorCode();
        // A null or blank sensor code skips this write without error, and the step still counts as
        // done.
        if (sensorCode == null || sensorCode.isBlank()) {
            return;
        }

        try {
            instrument.writeChannelSensorCode(phChannel.getChannelLabel(), sensorCode);
            // The local channel parameter is set only after the instrument accepts the code, since
            // a thrown exception skips this line.
            phChannel.setParameter("sensorcode", sensorCode);
        } catch (InstrCommException e) {
            throw new FoilWriteException(FoilWriteFailureReason.from(e), "Sensor code failed to write", e);
        }
    }
}
