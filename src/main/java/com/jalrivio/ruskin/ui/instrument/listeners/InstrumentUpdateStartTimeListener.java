/*
 * Keeps the start date and time pickers, and an optional start-now button, in step with the
 * instrument's deployment start time. An update call and a widget selection both queue the same
 * work on the UI thread. First checkWidgetState sets which widgets are enabled and may push the
 * logger time into the model and the pickers. Then updateStartTime reads the pickers and, when
 * their value differs, stores it as the deployment start, capped at the maximum logger time.
 */
package com.jalrivio.ruskin.ui.instrument.listeners;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.Time;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;

/**
 * This class listens for changes in the instrument's start time, and modifies
 * the state of its DateTime widgets to reflect that change.  The DateTime
 * widgets are enabled only when the instrument can be enabled and is time-gated.
 *
 */
public class InstrumentUpdateStartTimeListener extends SelectionAdapter implements InstrumentUpdateListener
{
    private static final Logger LOG = Logger.getLogger(InstrumentUpdateStartTimeListener.class);

    private final ClientL2Model instrument;
    private final DateTime dateWidget;
    private final DateTime timeWidget;
    private final Button startNowButton;

    public InstrumentUpdateStartTimeListener(final ClientL2Model instrument,
                                             final DateTime dateWidget,
                                             final DateTime timeWidget,
                                             final Button startNowButton)
    {
        this.instrument = instrument;
        this.dateWidget = dateWidget;
        this.timeWidget = timeWidget;
        this.startNowButton = startNowButton;
    }

    /**
     * A variant without a start-now button. The button field stays null, and each use of it is
     * guarded by an isAccessible check.
     */
    public InstrumentUpdateStartTimeListener(final ClientL2Model instrument,
                                             final DateTime dateWidget,
                                             final DateTime timeWidget)
    {
        this.instrument = instrument;
        this.dateWidget = dateWidget;
        this.timeWidget = timeWidget;
        this.startNowButton = null;
    }

    @Override
    public void update()
    {
        Display.getDefault().asyncExec(() ->
        {
            if (!WidgetUtilities.isAccessible(dateWidget, timeWidget))
            {
                return;
            }
            // Must run before updateStartTime, which reads the pickers that this call may have
            // just rewritten.
            checkWidgetState();
            updateStartTime();
        });
    }

    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        update();
    }

    /**
     * The pickers can be edited only when the instrument can be enabled and is time gated. The
     * start-now button needs the instrument to be able to enable and not be twist gated.
     */
    private void checkWidgetState()
    {
        final boolean canEnable = instrument.canEnable();
        final boolean canModify = canEnable && instrument.isTimeGated();

        if (WidgetUtilities.isAccessible(startNowButton))
        {
            startNowButton.setEnabled(canEnable && !instrument.isTwistGated());
        }

        dateWidget.setEnabled(canModify);
        timeWidget.setEnabled(canModify);

        final long loggerTime = getLoggerTime();

        if (instrument.getLoggingStartTime() == loggerTime)
        {
            // The logger's start time hasn't changed; nothing to do.
            return;
        }

        instrument.setDeploymentStartTime(loggerTime);

        // When the instrument is neither gated nor enabled, this selects the start-now button,
        // locks the pickers and shows the logger time in them.
        if (!instrument.isGated() && !instrument.isEnabled())
        {
            if (WidgetUtilities.isAccessible(startNowButton))
            {
                startNowButton.setSelection(true);
            }
            dateWidget.setEnabled(false);
            timeWidget.setEnabled(false);
            setStartDateTime(loggerTime);
        }
    }

    /**
     * A time-gated instrument keeps its configured logging start, and any other uses
     * getTimeOrCurrent.
     */
    private long getLoggerTime()
    {
        return instrument.isTimeGated() ? instrument.getLoggingStartTime() : instrument.getTimeOrCurrent();
    }

    private void setStartDateTime(final long time)
    {
        if (Objects.isNull(dateWidget) || dateWidget.isDisposed())
        {
            return;
        }
        final double offset = instrument.getOffsetFromUtc();

        Time.setSwtDate(dateWidget, time, offset);
        Time.setSwtTime(timeWidget, time, offset);
    }

    private void updateStartTime()
    {
        // Caps the picker value at the maximum logger time, so that no later start is ever stored.
        final long start = Math.min(TimeUtils.getMaximumLoggerTime(),
                            Time.getSwtDateTime(dateWidget, timeWidget, instrument.getOffsetFromUtc()));

        if (instrument.getLoggingStartTime() != start)
        {
            LOG.debug("Setting start time: " + TimeUtils.formatInstantWithOffset(start, instrument.getOffsetFromUtc()));
            instrument.setDeploymentStartTime(start);
        }
    }
}
