/*
 * Shows one dataset schedule as a Card. The title comes from the schedule label, the subtitle is
 * the serial number found in that label (or empty), and a one-line summary joins the mode and
 * period values with bullet characters. Two constructors look the schedule up in the dataset by
 * label. The third takes a Schedule object directly, which lets DatasetScheduleCards pass
 * relabelled copies. Expanding the card adds a separator and a DatasetSamplingGroup showing the
 * full settings with the dataset's altitude.
 */
package com.jalrivio.ruskin.ui.editors.gen4.dataset;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.logger2.SensorUtils;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import java.util.Collection;
import java.util.Optional;

import org.eclipse.swt.widgets.Composite;

public class DatasetScheduleCard extends Card
{
    private final RSKDataset dataset;
    private final Schedule schedule;

    /**
     * Passes style 3, the same value the Schedule-based constructor uses.
     */
    public DatasetScheduleCard(Composite parent, RSKDataset dataset, String scheduleLabel)
    {
        this(parent, 3, dataset, scheduleLabel);
    }

    public DatasetScheduleCard(Composite parent, int style, RSKDataset dataset, String scheduleLabel)
    {
        // Title, subtitle and summary come from static helpers because they are needed before
        // super returns. The fields are only assigned afterwards, so the helpers receive dataset
        // and schedule as arguments instead of reading fields.
        super(parent, style,
                createTitle(dataset, scheduleLabel),
                SensorUtils.discoveredSerialNumber(scheduleLabel).orElse(""),
                createSummary(dataset.getSchedule(scheduleLabel)));

        this.dataset = dataset;
        // The schedule is looked up again by the same label, because the lookup done for the
        // summary could not be kept before super.
        this.schedule = dataset.getSchedule(scheduleLabel);
    }

    public DatasetScheduleCard(Composite parent, RSKDataset dataset, Schedule schedule)
    {
        super(parent, 3,
                createTitle(dataset, schedule.getLabel()),
                SensorUtils.discoveredSerialNumber(schedule.getLabel()).orElse(""),
                createSummary(schedule));

        this.dataset = dataset;
        this.schedule = schedule;
    }

    @Override
    public void addExpandedBody()
    {
        // The sampling group gets its own margin-less composite below the separator. A REGIMES
        // schedule makes DatasetSamplingGroup throw here.
        addSeparator();
        new DatasetSamplingGroup(
                RBRComposite.getWithoutMargins(this),
                schedule,
                dataset.getAltitude());
    }

    /**
     * Once the serial number is removed, the label is split at its first underscore only, so there
     * are at most two parts. For example, "sch_tide_a" gives the suffix "tide_a", and
     * "sch_default" takes the first channel's name. A label with no underscore is used whole and
     * is not run through getFormatted.
     */
    private static String createTitle(RSKDataset dataset, String scheduleLabel)
    {
        final String name;

        // try to parse generic schedules
        final String[] title = SensorUtils.withoutDiscoveredSerialNumber(scheduleLabel).split("_", 2);
        switch (title.length)
        {
            case 1:
                name = title[0];
                break;
            case 2:
            default:
                name = getFormatted(getScheduleNameOrFirstChannelType(title[1], dataset, scheduleLabel));
                break;
        }
        return name;
    }

    /**
     * Attempts to format period to string.
     * 
     * @param periodMillis Period milliseconds
     * @return formatted period from sub second string interval or a formatted duration when too large
     */
    private static String formatPeriodToString(Long periodMillis)
    {
        // Same mapping as in DatasetSamplingGroup: null gives the one-hertz name, 1000 ms or less
        // gives a sub-second name, and longer periods give a duration.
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

    private static String createSummary(Schedule schedule)
    {
        final String s;
        switch (schedule.getMode())
        {
            case AVERAGE:
            case BURST:
            case TIDE:
            case WAVE:
                // All four burst-family modes, wave included, share this summary. Wave's altitude
                // does not appear in it.
                final BurstSchedule burstSchedule = (BurstSchedule) schedule;
                final String type;
                switch (burstSchedule.getMode())
                {
                    case BURST:
                        type = Messages.L2ScheduleTab_BURST_SAMPLING_RADIO_LABEL;
                        break;
                    case TIDE:
                        type = Messages.L2ScheduleTab_TIDE_SAMPLING_RADIO_LABEL;
                        break;
                    case AVERAGE:
                        type = Messages.L2ScheduleTab_AVERAGE_SAMPLING_RADIO_LABEL;
                        break;
                    case WAVE:
                        type = Messages.L2ScheduleTab_WAVE_SAMPLING_RADIO_LABEL;
                        break;
                    default:
                        type = Messages.L2ScheduleTab_BURST_SAMPLING_RADIO_LABEL;
                }

                // For example, a burst schedule with a 500 ms period, count 10 and a 60000 ms
                // interval gives the burst label, the name for 500, "10" and the duration for
                // 60000, joined by bullets.
                s = String.format(
                        "%s \u2022 %s \u2022 %d \u2022 %s",
                        type,
                        formatPeriodToString(burstSchedule.getSamplingPeriod()),
                        burstSchedule.getBurstCount(),
                        formatPeriodToString(burstSchedule.getBurstInterval()));
                break;
            case CONTINUOUS:
                final ContinuousSchedule continousSchedule = (ContinuousSchedule) schedule;

                s = String.format(
                        "%s \u2022 %s",
                        Messages.L2ScheduleTab_CONTINUOUS_SAMPLING_RADIO_LABEL,
                        formatPeriodToString(continousSchedule.getSamplingPeriod()));
                break;
            case REGIMES:
                final RegimeSchedule regimesSchedule = (RegimeSchedule) schedule;
                final StringBuilder regimeSummaryBuilder = new StringBuilder("Regimes");
                // When the schedule is ascending, regimes are listed in index order; otherwise
                // they are reversed, so with count 3 the indexes visited are 2, 1, 0. Each entry
                // adds " • <regime> dbar/<period>" after the fixed "Regimes" prefix.
                for (var i = 0; i < regimesSchedule.getCount(); i++)
                {
                    final var index = regimesSchedule.isAscending() ? i : regimesSchedule.getCount() - i - 1;
                    regimeSummaryBuilder.append(
                            String.format(" \u2022 %d dbar/%s",
                                    regimesSchedule.getRegime(index),
                                    formatPeriodToString(regimesSchedule.getRegimeSamplingPeriod(index))));
                }
                s = regimeSummaryBuilder.toString();
                break;
            // Any mode not listed produces an empty summary, not an exception.
            default:
                s = "";
                break;
        }
        return s;
    }

    private static String getFormatted(String string)
    {
        return StringUtilities.fromGen4SafeCommand(string).replace("TODO", "T.ODO");
    }

    private static String getScheduleNameOrFirstChannelType(
            String scheduleSuffix,
            RSKDataset dataset,
            String scheduleLabel)
    {
        // Any suffix except "default" becomes the name directly. For "default", the schedule is
        // looked up again by its full label. The name is the first channel found, walking the
        // schedule's channel groups in order and then each group's instrument channel order.
        // Groups the dataset cannot resolve are skipped by Optional::stream, and "Unknown" is used
        // when no channel is found.
        if (!scheduleSuffix.equals("default"))
        {
            return scheduleSuffix;
        }

        return dataset.getSchedule(scheduleLabel).getChannelGroupLabels().stream()
                .map(dataset::getChannelGroup)
                .flatMap(Optional::stream)
                .map(ChannelGroup::getInstrumentChannelOrder)
                .flatMap(Collection::stream)
                .map(dataset::getChannel)
                .map(L2RuskinChannel::getName)
                .findFirst()
                .orElse("Unknown");
    }
}
