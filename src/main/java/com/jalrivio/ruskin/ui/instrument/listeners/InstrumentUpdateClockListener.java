package com.jalrivio.ruskin.ui.instrument.listeners;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * This listener manages the clock on the overview page.  It displays the
 * instrument's internal clock as well as the difference (offset) between
 * that clock and the system clock of the host.
 *
 */
public class InstrumentUpdateClockListener implements InstrumentUpdateListener
{
    private final Label clockLabel;
    private final ClientL2Model instrument;

    public InstrumentUpdateClockListener(final Label clockLabel, final ClientL2Model instrument)
    {
        this.clockLabel = clockLabel;
        this.instrument = instrument;
    }

    /**
     * May be called off the UI thread; the label work is posted to the display thread.
     */
    @Override
    public void update()
    {
        updateClockLabel();
    }

    /**
     * Return the instrument's time.
     *
     * @return An instrument's time.
     */
    private long getTime()
    {
        return instrument.getTimeOrCurrent();
    }

    /**
     * Return a string representing the difference between the instrument's internal clock and the host's system clock.
     *
     * @return  The time offset as a string.
     */
    private String getTimeOffsetString()
    {
        // Offset is positive when the instrument clock leads the host and negative when it lags.
        // It is read again on each call, so it can differ from the clock text.
        final long offset = getTime() - System.currentTimeMillis();
        if (offset == 0)
        {
            return Messages.ScheduleGroup_LOGGER_TIME_MATCHES;
        }
        final String timeString = TimeUtils.offsetMillisToPrettyString(offset);
        if (offset < 0)
        {
            return Messages.ScheduleGroup_LOGGER_TIME_LAGS + timeString;
        }
        return Messages.ScheduleGroup_LOGGER_TIME_LEADS + timeString;
    }

    /**
     * Return a time string for the instrument's internal clock in the format required by RSK.
     *
     * @return  String representing the instrument's internal clock.
     */
    private String getTimeString()
    {
        return TimeUtils.formatInstantForRskOverview(getTime(), instrument.getOffsetFromUtc());
    }

    /**
     * Update the widgets displaying the instrument's internal clock and the offset from the host's system time.
     */
    private void updateClockLabel()
    {
        // Runs asynchronously, so the label may be disposed before it runs; the access check
        // guards this.
        Display.getDefault().asyncExec(() ->
        {
            if(!WidgetUtilities.isAccessible(clockLabel))
            {
                return;
            }
            clockLabel.setText(getTimeString());

            WidgetUtilities.setToolTipTextIfUpdated(clockLabel, getTimeOffsetString());

            // Packs the label again so its size fits the new text.
            clockLabel.pack();
        });
    }
}
