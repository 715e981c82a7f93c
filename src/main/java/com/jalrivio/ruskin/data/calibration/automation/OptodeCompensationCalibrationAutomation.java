/*
 * Calibrates optode channels by reading three correction channels from each channel's calibration.
 * For every channel flagged as foil-phase-corrected, it averages their plateau readings and writes
 * two core coefficients. It gathers 60 samples and stores approved results with an
 * ApproveAndStoreCalibrationJob in place of the base store job.
 */
package com.jalrivio.ruskin.data.calibration.automation;

import com.jalrivio.ruskin.common.events.progress.ProgressTracker;
import com.jalrivio.ruskin.common.job.calibration.ApproveAndStoreCalibrationJob;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.Job;

public class OptodeCompensationCalibrationAutomation extends CalibrationAutomation {

    public OptodeCompensationCalibrationAutomation(ClientL2Model instrument, List<L2RuskinChannel> channels,
            ProgressTracker progressTracker) {
        super(instrument, channels, progressTracker);
    }

    @Override
    protected List<IL2Calibration> calculateCalibrationCoefficients() {
        List<IL2Calibration> calibrations = new ArrayList<>();
        progressTracker.addStage(getCalibrationChannels().size(), Optional.of("Calculating calibration coefficients"));
        for (L2RuskinChannel channel : getCalibrationChannels()) {
            IL2Calibration calibration = channel.getCalibration();
            int[] correctionChannelIndicies = calibration.getCorrectionChannelIndices();
            double foilPhaseUncorrected = getAveragePlateauValueForChannelIndex(correctionChannelIndicies[0]);
            double referencePhaseUncorrected = getAveragePlateauValueForChannelIndex(correctionChannelIndicies[1]);
            double foilAmplitude = getAveragePlateauValueForChannelIndex(correctionChannelIndicies[2]);

            double[] coreCoefficients = calibration.getCoreCoefficients();
            coreCoefficients[0] = foilPhaseUncorrected - referencePhaseUncorrected;
            coreCoefficients[1] = foilAmplitude;
            calibration.setCoreCoefficients(coreCoefficients);
            calibrations.add(calibration);

            // Adds one calibration and plateau annotation pair per calibration channel, indexed by
            // that channel, over the current sample list.
            addAnnotation(getSamples(), channel.getIndex());
        }
        return calibrations;
    }

    @Override
    protected String getAnnotationTitle() {
        return "";
    }

    @Override
    public List<L2RuskinChannel> getCalibrationChannels() {
        return getChannels().stream().filter(this::isCalibrationChannel).collect(Collectors.toList());
    }

    @Override
    protected int getSampleSize() {
        // With 60 samples the plateau is indices 30 through 59, and addAnnotation needs more than
        // 30 samples.
        return 60;
    }

    @Override
    protected Job getStoreCalibrationJob(L2RuskinChannel channel) {
        return new ApproveAndStoreCalibrationJob(instrument, channel);
    }

    private boolean isCalibrationChannel(L2RuskinChannel channel) {
        return channel.isFoilPhaseCorrectedChannel();
    }

}
