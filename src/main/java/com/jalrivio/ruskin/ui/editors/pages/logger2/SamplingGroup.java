/*
 * Shows a dataset's sampling settings as read-only fields inside a "Sampling" group, using a
 * layout chosen by the dataset's sampling mode. create() switches on the mode and calls one
 * builder, and each builder reads its values from the dataset. Durations go through
 * formatSamplingPeriod, so periods under one second read as a frequency in Hz. update() throws the
 * whole group away and runs create() again, so the shown values always come fresh from the dataset
 * and no widget state is kept between builds.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import java.util.Locale;
import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class SamplingGroup {

    private final Composite parent;
    private final RSKDataset dataset;
    /**
     * Outer group built by create(); it is null until the first create() call and is replaced on
     * each update().
     */
    private Group samplingGroup;

    /**
     * Both arguments are required: a null one throws NullPointerException here instead of failing
     * later inside create().
     */
    public SamplingGroup(Composite parent, RSKDataset dataset) {
        this.parent = Objects.requireNonNull(parent);
        this.dataset = Objects.requireNonNull(dataset);
    }

    /**
     * Adds the outer group to the parent and fills it for the current sampling mode; any mode not
     * named in the switch falls to the default branch, which shows only the sample period.
     */
    public void create() {
        samplingGroup = RBRGroup.get(parent, "Sampling");

        switch (dataset.getSamplingMode()) {
        case AVERAGE:
            createAverageGroup(samplingGroup);
            break;

        case BURST:
            createBurstGroup(samplingGroup);
            break;

        case TIDE:
            createTideData(samplingGroup);
            break;

        case WAVE:
            createWaveData(samplingGroup);
            break;

        case REGIMES:
            createRegimesGroup(samplingGroup);
            break;

        case DDSAMPLING:
            createDirectionalSamplingGroup(samplingGroup);
            break;

        default:
            createContinuousGroup(samplingGroup);
            break;
        }
        // Asks for a new layout so that widgets added to an already laid-out parent get sized and
        // shown.
        samplingGroup.requestLayout();
    }

    /**
     * Precondition: create() must have run first, because samplingGroup is dereferenced here.
     * Disposing removes the old group with all its children before a new one is built from the
     * dataset's current values.
     */
    public void update() {
        samplingGroup.dispose();
        create();
    }

    private void createAverageGroup(Composite parent) {
        Group averagingGroup = RBRGroup.get(parent, Messages.RSKDatasetOverviewPage_AVERAGING_GROUP_LABEL);
        RBRText.getReadOnly(averagingGroup, Messages.RSKDatasetOverviewPage_PERIOD_LABEL, getSamplePeriod());
        RBRText.getReadOnly(averagingGroup, Messages.RSKDatasetOverviewPage_AVERAGING_DURATION_LABEL,
                getBurstingDuration());
        // The label picks rate or interval wording by the same 1000 ms test that
        // formatSamplingPeriod applies to the value, so the label and the value always agree.
        RBRText.getReadOnly(averagingGroup, getBurstingIntervalLabel(), getBurstingInterval());
    }

    private void createBurstGroup(Composite parent) {
        Group burstingGroup = RBRGroup.get(parent, Messages.RSKDatasetOverviewPage_BURSTING_GROUP_LABEL);
        RBRText.getReadOnly(burstingGroup, Messages.RSKDatasetOverviewPage_PERIOD_LABEL, getSamplePeriod());
        RBRText.getReadOnly(burstingGroup, getBurstingIntervalLabel(), getBurstingInterval());
        RBRText.getReadOnly(burstingGroup, Messages.RSKDatasetOverviewPage_BURSTING_COUNT_LABEL, getBurstingCount());
        // Wave fields are nested inside the bursting group and appear only when the dataset
        // reports wave data.
        createWaveData(burstingGroup);
    }

    private void createContinuousGroup(Composite parent) {
        Group continuousGroup = RBRGroup.get(parent, Messages.RSKDatasetOverviewPage_CONTINUOUS_GROUP_LABEL);
        RBRText.getReadOnly(continuousGroup, Messages.RSKDatasetOverviewPage_PERIOD_LABEL, getSamplePeriod());
    }

    private void createDirectionalSamplingGroup(Composite parent) {
        Group directionalGroup = RBRGroup.get(parent, Messages.ConfigurationPage_DIRECTIONAL_SAMPLING_RADIO_LABEL);
        RBRText.getReadOnly(directionalGroup, Messages.RSKDatasetOverviewPage_DIRECTION_LABEL,
                dataset.getDirectionalSamplingSchedule().getDirection().getName());
        createFastDirectionalSamplingGroup(directionalGroup);
        createSlowDirectionalSamplingGroup(directionalGroup);
    }

    private void createFastDirectionalSamplingGroup(Composite parent) {
        RBRText.getReadOnly(parent, Messages.RSKDatasetOverviewPage_FAST_PERIOD_LABEL, getFastDirectionalPeriod());
        RBRText.getReadOnly(parent, Messages.RSKDatasetOverviewPage_FAST_THRESHOLD_LABEL,
                getFastDirectionalThreshold());
    }

    private void createRegimesGroup(Composite parent) {
        RegimesSamplingSchedule regimes = dataset.getRegimesSamplingSchedule();
        // Regimes are laid out in four columns. Ids run from 1 to getCount() inclusive and each is
        // looked up by id, so the schedule must hold a regime for every id in that range.
        Group regimesGroup = RBRGroup.getColumned(parent, Messages.RSKDatasetOverviewPage_REGIMES_GROUP_LABEL, 4);
        for (int i = 1; i <= regimes.getCount(); i++) {
            Group group = RBRGroup.get(regimesGroup,
                    String.format("%s %d", Messages.RSKDatasetOverviewPage_REGIME_GROUP_LABEL, i));
            RegimeConfiguration regime = regimes.getRegimeWithId(i);
            RBRText.getReadOnly(group, Messages.RSKDatasetOverviewPage_REGIME_BINSIZE_LABEL,
                    String.valueOf(regime.getBinSize()));
            RBRText.getReadOnly(group, Messages.RSKDatasetOverviewPage_REGIME_BOUNDARY_LABEL,
                    String.valueOf(regime.getBoundary()));
            RBRText.getReadOnly(group, Messages.RSKDatasetOverviewPage_REGIME_PERIOD_LABEL,
                    String.valueOf(regime.getSamplingPeriod()));
        }
    }

    private void createSlowDirectionalSamplingGroup(Composite parent) {
        RBRText.getReadOnly(parent, Messages.RSKDatasetOverviewPage_SLOW_PERIOD_LABEL, getSlowDirectionalPeriod());
        RBRText.getReadOnly(parent, Messages.RSKDatasetOverviewPage_SLOW_THRESHOLD_LABEL,
                getSlowDirectionalThreshold());
    }

    private void createTideData(Composite parent) {
        // Without wave data nothing is added, and in this mode the outer group stays empty.
        if (!dataset.hasWaveData()) {
            return;
        }
        Group tideGroup = RBRGroup.get(parent, Messages.L2ScheduleTab_TIDE_SAMPLING_RADIO_LABEL);
        RBRText.getReadOnly(tideGroup, Messages.RSKDatasetOverviewPage_PERIOD_LABEL, getSamplePeriod());
        RBRText.getReadOnly(tideGroup, Messages.RSKDatasetOverviewPage_AVERAGING_DURATION_LABEL,
                getBurstingDuration());
        // Uses the averaging wording for the label, but the threshold is the same
        // bursting-interval test as in the other groups.
        RBRText.getReadOnly(tideGroup, getAveragingIntervalLabel(), getBurstingInterval());
    }

    private void createWaveData(Composite parent) {
        if (!dataset.hasWaveData()) {
            return;
        }
        Group waveGroup = RBRGroup.get(parent, Messages.L2ScheduleTab_WAVE_SAMPLING_RADIO_LABEL);
        RBRText.getReadOnly(waveGroup, Messages.DatasetOverviewPropertyPage_NUM_OF_BURSTS, getNumberOfWaveBursts());
        RBRText.getReadOnly(waveGroup, Messages.DatasetOverviewPropertyPage_WAVE_BURST_SAMPLING_PERIOD,
                getWaveBurstSamplingPeriod());
        RBRText.getReadOnly(waveGroup, Messages.DatasetOverviewPropertyPage_WAVE_BURST_LENGTH, getWaveBurstLength());
        RBRText.getReadOnly(waveGroup, Messages.DatasetOverviewPropertyPage_WAVE_BURST_RATE, getWaveBurstRate());
    }

    /**
     * Periods are in milliseconds. Below one second the value becomes a frequency rounded to a
     * whole number: 125 gives 1000/125 = 8, printed as " 8 Hz" because of the width of 2, and 300
     * gives 3.33, printed as " 3 Hz". Values of 1000 and above go to TimeUtils.formatDuration.
     */
    private String formatSamplingPeriod(long period) {
        if (period < 1000L) {
            Float rate = 1000f / period;
            return String.format(Locale.ENGLISH, "%2.0f Hz", rate);
        }
        return TimeUtils.formatDuration(period);
    }

    private String getAveragingIntervalLabel() {
        return dataset.getBurstingInterval() < 1000L ? Messages.RSKDatasetOverviewPage_AVERAGING_RATE_LABEL
                : Messages.RSKDatasetOverviewPage_AVERAGING_INTERVAL_LABEL;
    }

    private String getBurstingCount() {
        return Long.toString(dataset.getBurstingCount());
    }

    private String getBurstingDuration() {
        return formatSamplingPeriod(dataset.getBurstingDuration());
    }

    private String getBurstingInterval() {
        return formatSamplingPeriod(dataset.getBurstingInterval());
    }

    private String getBurstingIntervalLabel() {
        return dataset.getBurstingInterval() < 1000L ? Messages.RSKDatasetOverviewPage_BURSTING_RATE_LABEL
                : Messages.RSKDatasetOverviewPage_BURSTING_INTERVAL_LABEL;
    }

    private String getFastDirectionalPeriod() {
        return formatSamplingPeriod(dataset.getDirectionalSamplingSchedule().getFastPeriod());
    }

    private String getFastDirectionalThreshold() {
        return String.valueOf(dataset.getDirectionalSamplingSchedule().getFastThreshold());
    }

    private String getNumberOfWaveBursts() {
        // The count comes from the number of burst events the dataset holds, not from a stored
        // field.
        return String.valueOf(dataset.getBurstEvents().size());
    }

    private String getSamplePeriod() {
        return formatSamplingPeriod(dataset.getSamplePeriod());
    }

    private String getSlowDirectionalPeriod() {
        return formatSamplingPeriod(dataset.getDirectionalSamplingSchedule().getSlowPeriod());
    }

    private String getSlowDirectionalThreshold() {
        return String.valueOf(dataset.getDirectionalSamplingSchedule().getSlowThreshold());
    }

    private String getWaveBurstLength() {
        return String.valueOf(dataset.getWaveBurstSampleLength());
    }

    private String getWaveBurstRate() {
        // Unlike the other rates, this one skips formatSamplingPeriod and prints the rate value
        // straight away with %d.
        return String.format("%d Hz", dataset.getWaveBurstSampleRate());
    }

    private String getWaveBurstSamplingPeriod() {
        // Always formatted as a duration, with no switch to Hz, even when short.
        return TimeUtils.formatDuration(dataset.getWaveBurstSamplingPeriod());
    }
}
