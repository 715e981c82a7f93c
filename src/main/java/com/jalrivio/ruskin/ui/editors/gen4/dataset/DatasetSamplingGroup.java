/*
 * Builds read-only labelled rows that describe one schedule's sampling settings inside an SWT
 * parent. The constructor passes straight to create. create always adds a mode row, then chooses
 * more rows from the schedule's mode: a rate row for continuous; period, count and interval rows
 * for average, burst and tide; and the same three plus an altitude row for wave. Every period goes
 * through formatPeriodToString, which names short periods and writes longer ones as a duration.
 */
package com.jalrivio.ruskin.ui.editors.gen4.dataset;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.WaveSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import org.eclipse.swt.widgets.Composite;

public class DatasetSamplingGroup
{
    /**
     * The rows are created during construction. The object keeps no reference to them or to its
     * arguments afterwards.
     */
    public DatasetSamplingGroup(Composite parent, Schedule schedule, double altitude)
    {
        create(parent, schedule, altitude);
    }

    private void create(Composite parent, Schedule schedule, double altitude)
    {
        final SamplingMode mode = schedule.getMode();

        RBRLabel.get(parent, Messages.ConfigurationPage_MODE_LABEL, mode.toPrettyName());

        // Each case casts schedule to the type that matches its mode, so a schedule whose mode
        // disagrees with its concrete class fails with a ClassCastException.
        switch (mode)
        {
            case CONTINUOUS:
                final ContinuousSchedule continuousSchedule = (ContinuousSchedule) schedule;
                RBRLabel.get(
                        parent,
                        Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL,
                        formatPeriodToString(continuousSchedule.getSamplingPeriod()));
                break;
            // These three modes read only BurstSchedule fields, so they show identical rows and
            // differ only in the mode row above.
            case AVERAGE:
            case BURST:
            case TIDE:
                final BurstSchedule burstSchedule = (BurstSchedule) schedule;
                RBRLabel.get(
                        parent,
                        Messages.MEASUREMENT_PERIOD,
                        formatPeriodToString(burstSchedule.getSamplingPeriod()));
                RBRLabel.get(
                        parent,
                        Messages.MEASUREMENT_COUNT,
                        String.valueOf(burstSchedule.getBurstCount()));
                RBRLabel.get(
                        parent,
                        Messages.ContinuousSamplingComposite_PERIOD_RADIO_LABEL,
                        formatPeriodToString(burstSchedule.getBurstInterval()));
                break;
            case WAVE:
                final WaveSchedule waveSchedule = (WaveSchedule) schedule;
                RBRLabel.get(
                        parent,
                        Messages.MEASUREMENT_PERIOD,
                        formatPeriodToString(waveSchedule.getSamplingPeriod()));
                RBRLabel.get(
                        parent,
                        Messages.MEASUREMENT_COUNT,
                        String.valueOf(waveSchedule.getBurstCount()));
                RBRLabel.get(
                        parent,
                        Messages.ContinuousSamplingComposite_PERIOD_RADIO_LABEL,
                        formatPeriodToString(waveSchedule.getBurstInterval()));
                // One decimal place under the default locale, so 12.34 appears as "12.3" and the
                // decimal separator follows that locale.
                RBRLabel.get(
                        parent,
                        Messages.WaveSamplingComposite_ALTITUDE_LABEL,
                        String.format("%.1f", altitude));
                break;

            // Any other mode, including REGIMES, reaches this case and throws, so callers must not
            // pass such schedules.
            default:
                throw new IllegalArgumentException("Unexpected value: " + mode.toString());
        }
    }

    /**
     * Attempts to format period to string.
     * 
     * @param periodMillis Period milliseconds
     * @return formatted period from sub second string interval or a formatted duration when too large
     */
    private static String formatPeriodToString(Long periodMillis)
    {
        // A null period shows the one-hertz name. Up to and including 1000 ms, for example 250,
        // uses SubSecondPeriod.getName. Anything longer, for example 1500, is written by
        // TimeUtils.formatDuration.
        if (periodMillis == null)
        {
            return SubSecondPeriod.ONE_HZ.getName();
        }
        else if (periodMillis <= 1000L)
        {
            return SubSecondPeriod.getName(periodMillis);
        }
        else
        {
            return TimeUtils.formatDuration(periodMillis);
        }
    }
}
