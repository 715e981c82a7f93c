/*
 * Recomputes the deployment end date and the sample-count estimates on each instrument update,
 * doing the widget work on the SWT UI thread. The update method queues the work with asyncExec,
 * and updateDeploymentEstimates takes the shorter of the memory and battery schedule lengths. It
 * writes the end date into the labels and builds the canvas tooltip, giving the sample count and
 * any battery excess. The batteryDays and sampleEstimates fields are each kept with a previous
 * copy, so the canvas is redrawn only when one of them changes. Outside factory mode, each update
 * also sets the deployment end time to the instrument's maximum end time.
 */
package com.jalrivio.ruskin.ui.instrument.listeners;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.text.NumberFormat;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * This listener responds to changes in the instrument's sampling configuration
 * by updating the displayed end time and sample estimates.
 * Outside factory mode it also sets the deployment end time to the
 * instrument's maximum end time.
 *
 */
public class InstrumentUpdateEndTimeListener implements InstrumentUpdateListener
{
    /**
     * A shared formatter whose fraction-digit limit is reset on every call of
     * generateSampleCountStringWithUnits.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * The number of days the battery lasts, from the latest update; it is zero when the instrument
     * reports no remaining power capacity.
     */
    private double batteryDays;
    private String sampleEstimates = "";
    /**
     * The values from the update before; update compares them with the current ones to decide
     * whether to redraw.
     */
    private String previousSampleEstimates = "";
    private double previousBatteryDays;

    private final ClientL2Model instrument;
    private final Label endTimeLabel;
    private final Label endLabel;
    private final Canvas endTimeCanvas;

    public InstrumentUpdateEndTimeListener(final ClientL2Model instrument,
                                           final Label endTimeLabel,
                                           final Label endLabel,
                                           final Canvas endTimeCanvas)
    {
        this.instrument = instrument;
        this.endTimeLabel = endTimeLabel;
        this.endLabel = endLabel;
        this.endTimeCanvas = endTimeCanvas;
    }

    @Override
    public void update()
    {
        // asyncExec runs the block later on the display's UI thread, where SWT widgets may be
        // touched.
        Display.getDefault().asyncExec(() ->
        {
            if (!WidgetUtilities.isAccessible(endTimeCanvas, endTimeLabel))
            {
                return;
            }

            updateDeploymentEstimates();

            // Redraw only when the tooltip text or the battery-day count changed since the update
            // before.
            if ((!previousSampleEstimates.equals(sampleEstimates)) || (previousBatteryDays != batteryDays))
            {
                endTimeCanvas.redraw();
            }
        });
    }

    /**
     * Finds the number of samples that fit in the battery duration by dividing it, in ms, by the
     * interval of the active mode. Bursting or waves use the burst count times the number of burst
     * intervals. Averaging or tides use one sample per burst interval, and aggregation uses the
     * measurement period. Any other mode uses the logging sampling period. Less than one battery
     * day gives zero. Example: 2 days is 172,800,000 ms, and at a 1000 ms period that gives
     * 172,800 samples.
     */
    private double calculateBatterySamplesFromDuration()
    {
        if (batteryDays < 1)
        {
            return 0;
        }
        final double batteryMilliSeconds = batteryDays * 24 * 60 * 60 * 1000;

        if (instrument.isBurstingEnabled() || instrument.isWavesEnabled())
        {
            return instrument.getBurstingCount() * (batteryMilliSeconds / instrument.getBurstingInterval());
        }

        if (instrument.isAveragingEnabled() || instrument.isTidesEnabled())
        {
            return batteryMilliSeconds / instrument.getBurstingInterval();
        }

        if (instrument.isAggregationEnabled())
        {
            return batteryMilliSeconds / instrument.getMeasurementPeriod();
        }

        return batteryMilliSeconds / instrument.getLoggingSamplingPeriod();
    }

    /**
     * Formats a count of thousands with a k suffix and no decimals, or, above 1000k, as M with one
     * decimal, cut off rather than rounded. Example: 512.4 gives 512k, and 2345.6 gives
     * floor(23.456)/10 = 2.3M.
     */
    private String generateSampleCountStringWithUnits(final double kiloSamples)
    {
        // Zero returns a bare 0 with no unit.
        if (kiloSamples == 0)
        {
            return "0"; //$NON-NLS-1$
        }

        double value = kiloSamples;
        String units = "k"; //$NON-NLS-1$
        int decimal = 0;

        if (value > 1000)
        {
            value = Math.floor(value / 100) / 10;
            units = "M"; //$NON-NLS-1$
            decimal = 1;
        }

        numberFormat.setMaximumFractionDigits(decimal);

        return String.format("%s%s", numberFormat.format(value), units); //$NON-NLS-1$
    }

    /**
     * Falls back to the instrument's clock (getTimeOrCurrent) when no logging start time is set,
     * meaning it is zero.
     */
    private long getLoggerStartTime()
    {
        return instrument.getLoggingStartTime() == 0 ? instrument.getTimeOrCurrent() : instrument.getLoggingStartTime();
    }

    private void updateDeploymentEstimates()
    {
        final long memoryScheduleDuration = instrument.maximizeScheduleLengthForMemory();
        final long batteryScheduleDuration = instrument.maximizeScheduleLengthForBattery();
        // With no remaining power capacity the battery limit is ignored, and the memory limit
        // alone sets the duration.
        final long duration = instrument.hasRemainingPowerCapacity()? Math.min(memoryScheduleDuration, batteryScheduleDuration): memoryScheduleDuration;

        // Saves the old value before overwriting it, so that update can detect a change.
        previousBatteryDays = batteryDays;
        batteryDays = instrument.hasRemainingPowerCapacity()?
                TimeUtils.calculateScheduleNumberOfDays(batteryScheduleDuration) : 0;

        // Both counts are turned into thousands of samples, the unit the formatter expects.
        final double memoryKiloSamples = instrument.getEstimatedSamples() / 1000.0;
        final double batteryKiloSamples = calculateBatterySamplesFromDuration() / 1000;

        final long startTimeMillis = getLoggerStartTime();

        updateLoggingEndTimeWidets(startTimeMillis, duration);

        updateLoggingEndTimeSampleCount(batteryKiloSamples, memoryKiloSamples);

        if(!RuntimeOptions.isFactory())
        {
            instrument.setDeploymentEndTime(instrument.getMaximumEndTime());
        }
    }

    /**
     * Builds the sample-estimate tooltip. Low is the smaller of the memory and battery counts, and
     * the excess shown is high minus low, or high itself when the two are equal.
     */
    private void updateLoggingEndTimeSampleCount(final double batteryKiloSamples,
                                                 final double memoryKiloSamples)
    {
        if (!WidgetUtilities.isAccessible(endTimeCanvas))
        {
            return;
        }

        // A battery estimate of zero or less is treated as no estimate, so the memory count is used
        // for both bounds.
        final double low = batteryKiloSamples <= 0 ? memoryKiloSamples : Math.min(memoryKiloSamples, batteryKiloSamples);
        final double high = batteryKiloSamples <= 0 ? memoryKiloSamples : Math.max(memoryKiloSamples, batteryKiloSamples);

        final double value = high > low ? high - low : high;
        final String lowString = generateSampleCountStringWithUnits(low);
        final String highString = generateSampleCountStringWithUnits(value);
        // The single estimate is shown when both strings match or the battery count exceeds
        // memory. Example: memory 500k and battery 800k give the single estimate 500k. Memory 800k
        // and battery 500k give low 500k with an excess of 300k.
        final boolean isDeploymentLimitedByMemory = (lowString.equals(highString)) || (batteryKiloSamples > memoryKiloSamples);
        final String newSampleEstimates = isDeploymentLimitedByMemory?
                String.format(Messages.ConfigurationPage_DEPLOYMENT_SAMPLE_ESTIMATE, lowString) :
                String.format(Messages.ConfigurationPage_DEPLOYMENT_SAMPLE_ESTIMATE_WITH_EXCESS, lowString, highString);

        // Shifts the current text into the previous field, so that update can compare them.
        previousSampleEstimates = sampleEstimates;
        sampleEstimates = newSampleEstimates;

        WidgetUtilities.setToolTipTextIfUpdated(endTimeCanvas, sampleEstimates);
    }

    /**
     * A twist-gated instrument blanks both labels. When the start plus the duration reaches or
     * passes the maximum logger time, only the date is blanked. Otherwise the end label is set and
     * the end date is shown.
     */
    private void updateLoggingEndTimeWidets(final long start, final long duration)
    {
        if (endTimeLabel == null || endTimeLabel.isDisposed())
        {
            return;
        }

        if (endLabel == null || endLabel.isDisposed())
        {
            return;
        }

        if (instrument.isTwistGated())
        {
            endLabel.setText(""); //$NON-NLS-1$
            endTimeLabel.setText(""); //$NON-NLS-1$
        }
        else if (start + duration >= TimeUtils.getMaximumLoggerTime())
        {
            endTimeLabel.setText(""); //$NON-NLS-1$
        }
        else
        {
            endLabel.setText(Messages.ConfigurationPage_END_LABEL + ":"); //$NON-NLS-1$
            final long loggingEndTime = start + duration;
            endTimeLabel.setText(TimeUtils.formatInstantDateOnlyWithOffset(
                    loggingEndTime - (loggingEndTime % 60000), instrument.getOffsetFromUtc()));
            WidgetUtilities.setToolTipTextIfUpdated(endTimeLabel, null);
        }
    }
}
