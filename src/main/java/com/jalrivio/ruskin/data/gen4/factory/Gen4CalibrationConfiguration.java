/*
 * Switches an instrument description into a calibration mode, or back to normal when the mode is
 * NONE. It does this by choosing which channels to sample, how often to sample them and which
 * storage mode to use. A calibration run either builds a dedicated channel group and schedule
 * labelled with the mode's name and installs them as the configuration's only schedule, or reworks
 * the currently selected schedule in place. Channel filtering and the sampling period both depend
 * on whether the firmware is Gen 3.5 or Gen 4. Every calibration path then sets the storage mode,
 * switches the data format to RAWBIN00 and marks the deployment to start at the current time.
 */
package com.jalrivio.ruskin.data.gen4.factory;

import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.StorageMode;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Gen4CalibrationConfiguration
{
    /**
     * These two periods are in milliseconds and are the only TCAL outcomes on Gen 4: 10000 ms
     * normally, or 250 ms when the largest channel tau is positive and below TAU_THRESHOLD. Gen
     * 3.5 always uses the 10000 ms value for TCAL.
     */
    protected static final long TCAL_SAMPLING_RATE_MILLIS = 10000L;
    protected static final long TCAL_FAST_SAMPLING_RATE_MILLIS = 250L;
    /**
     * Compared against the integer value of the largest channel tau in
     * calculateTcalSamplingPeriod.
     */
    protected static final int TAU_THRESHOLD = 1000;

    /**
     * Defaults to building a fresh calibration group and schedule rather than editing the selected
     * schedule.
     */
    public static void configure(final Gen4Description description, final CalibrationMode mode)
    {
        configure(description, mode, true);
    }

    public static void configure(final Gen4Description description, final CalibrationMode mode,
            boolean createCalibrationSchedule)
    {
        // When createCalibrationSchedule is false, the selected schedule is modified in place
        // instead of a new schedule being created.
        configureGen4(description, mode, createCalibrationSchedule);
    }

    private static void addToConfiguration(final Gen4Description description,
            SamplingSchedule schedule)
    {
        Configuration configuration = description.getSelectedConfiguration();
        // Clearing first leaves the calibration schedule as the selected configuration's only
        // schedule, so nothing from an earlier setup keeps sampling alongside it.
        configuration.clearSchedules();
        configuration.addSamplingSchedule(schedule);
    }


    private static void applyCalibrationChannels(final Gen4Description description,
            ChannelGroup group, final CalibrationMode mode)
    {
        // Replaces the group's channel list with a newly filtered list built from all of the
        // description's channels, so any channels the group held before are discarded.
        group.setChannels(description.getChannelsAsList().stream()
                .filter(getCalibrationChannelFilter(description, mode))
                .collect(Collectors.toList()));
    }

    private static void configureGen4(final Gen4Description description,
            final CalibrationMode mode, boolean createCalibrationSchedule)
    {
        // NONE returns early after restoring NORMAL storage. The group, schedule, data format and
        // start time are left exactly as they were.
        if (mode.isNone())
        {
            // Restore the normal storage mode.
            description.getDeployment().setStorageMode(StorageMode.NORMAL);
            // No additional changes are required when disabling calibration mode.
            return;
        }

        // The group must exist before the schedule is built, because the schedule is given that
        // group as its only channel group.
        if (createCalibrationSchedule)
        {
            // Step 1: Create a new channel group to calibrate.
            ChannelGroup group = createChannelGroup(description, mode);

            // Step 2: Create a new schedule with the one and only channel group.
            SamplingSchedule schedule = createSamplingSchedule(description, group, mode);

            // Step 3: Add the new schedule to the deployment.
            addToConfiguration(description, schedule);
        }
        else
        {
            configureSelectedSchedule(description, mode);
        }
        // Step 4: Set the storage mode that matches the calibration mode.
        description.getDeployment().setStorageMode(configureStorageMode(mode));
        // Step 5: Set the new data format for the instrument.
        description.setNewDataFormat(L2DataFormat.RAWBIN00);

        // Step 6: Start now.
        description.setStartNow(true);
        // The start time is captured when this call runs, so the deployment is marked to begin
        // immediately.
        description.setDeploymentStartTime(System.currentTimeMillis());

    }

    private static void configureSelectedSchedule(final Gen4Description description,
            final CalibrationMode mode)
    {
        SamplingSchedule schedule = description.getSelectedSchedule();
        // Find the channel group to calibrate.
        ChannelGroup group = resolveSelectedChannelGroup(description, schedule);
        description.setSelectedChannelGroup(group);

        applyCalibrationChannels(description, group, mode);

        // With no selected schedule, only the group's channels and the selected group change; no
        // sampling period is applied anywhere.
        if (schedule != null)
        {
            // Drops every other channel group from the schedule, so only the calibration group is
            // sampled.
            schedule.setChannelGroups(List.of(group));
            schedule.setSamplingPeriod(getSamplingPeriod(mode, description));
            schedule.setStoreInMemory(true);
        }
    }

    private static StorageMode configureStorageMode(final CalibrationMode mode)
    {
        // The PTEST modes record in NORMAL storage, and every other mode reaching this switch uses
        // CALIBRATION. NONE never reaches it, because configureGen4 returns earlier.
        return switch (mode)
        {
            case PTEST_1HZ:
            case PTEST_MAX:
                yield StorageMode.NORMAL;
            default:
                yield StorageMode.CALIBRATION;

        };
    }

    private static ChannelGroup createChannelGroup(final Gen4Description description,
            final CalibrationMode mode)
    {
        // Remove existing groups that apply to previous calibration modes.
        removeExistingCalibrationModeGroups(description);
        // The mode's enum name serves as both the group label and the schedule label. This is what
        // lets the cleanup loops find these groups and schedules later.
        String label = mode.name();

        // A group that still carries this label after the cleanup is reused; otherwise a new group
        // is created and registered.
        ChannelGroup group = description.getChannelGroup(label);

        if (group == null)
        {
            // Create a new channel group for the requested mode and add it to the instrument
            // settings.
            group = new ChannelGroup(label);
            description.addChannelGroup(group);
        }

        applyCalibrationChannels(description, group, mode);

        description.setSelectedChannelGroup(group);

        return group;
    }

    private static SamplingSchedule createSamplingSchedule(final Gen4Description description,
            final ChannelGroup group, final CalibrationMode mode)
    {
        // Remove existing schedules that apply to previous calibration modes.
        removeExistingCalibrationModeSchedules(description);

        String label = mode.name();
        SamplingSchedule schedule = description.getSchedule(label);

        if (schedule == null)
        {
            // A newly created schedule gets its period at construction. A reused schedule keeps
            // whatever period it already had.
            schedule = new ContinuousSamplingSchedule(label,
                    getSamplingPeriod(mode, description));
            description.addSamplingSchedule(schedule);
        }

        schedule.setChannelGroups(List.of(group));

        description.setSelectedSchedule(schedule);

        return schedule;
    }

    private static Predicate<? super L2RuskinChannel> getCalibrationChannelFilter(
            final Gen4Description description, final CalibrationMode mode)
    {
        // Gen 3.5 and Gen 4 firmware select opposite channel sets by address for the calibration
        // modes.
        if (description.getFirmwareType().isGeneration3_5())
        {
            return getGen35CalibrationChannelFilter(mode);
        }

        return getGen4CalibrationChannelFilter(mode);
    }

    private static Predicate<? super L2RuskinChannel> getGen35CalibrationChannelFilter(
            final CalibrationMode mode)
    {
        return switch (mode)
        {
            case TCAL:
            case PCAL:
            case CCAL:
                // For TCAL, PCAL and CCAL, keeps only channels whose address is below 240. Every
                // other mode keeps all non-null channels.
                yield (Predicate<L2RuskinChannel>) c -> c.getAddress() < 240;
            default:
                yield Objects::nonNull;
        };
    }

    private static int getGen35SamplingPeriod(final CalibrationMode mode,
            int fastestSamplingPeriod)
    {
        // The result is an int and is widened to long by getSamplingPeriod. TCAL gives 10000 ms,
        // PTEST_MAX gives the fastest period the description reports, and any other mode gives
        // 1000 ms.
        return switch (mode)
        {
            case TCAL:
                yield (int) TCAL_SAMPLING_RATE_MILLIS;
            case PTEST_MAX:
                yield fastestSamplingPeriod;
            default:
                yield 1000;
        };
    }

    private static Predicate<? super L2RuskinChannel> getGen4CalibrationChannelFilter(
            final CalibrationMode mode)
    {
        return switch (mode)
        {
            case TCAL:
            case PCAL:
            case CCAL:
                // For TCAL, PCAL and CCAL, keeps only measured channels at address 240 or above.
                // Every other mode keeps all non-null channels.
                yield (Predicate<L2RuskinChannel>) c -> c.getAddress() >= 240 && c.isMeasured();
            default:
                yield Objects::nonNull;
        };
    }

    private static long getGen4SamplingPeriod(final CalibrationMode mode,
            final Gen4Description description)
    {
        return switch (mode)
        {
            case TCAL:
                yield calculateTcalSamplingPeriod(description);
            case PTEST_MAX:
                yield description.getFastestSamplingPeriod();
            default:
                yield 1000L;
        };
    }

    private static long calculateTcalSamplingPeriod(final Gen4Description description)
    {
        // Takes the channel with the largest tau and returns 250 ms only when that tau is above 0
        // and below 1000. For example, a largest tau of 500 gives 250 ms, while 1500 or 0 gives
        // 10000 ms. A description with no channels also gives 10000 ms.
        return description.getChannelsAsList().stream().max(Comparator.comparing(L2RuskinChannel::getTau))
                .map(L2RuskinChannel::getTau)

                .map(tau -> tau.intValue() < TAU_THRESHOLD && tau.intValue() != 0 ? TCAL_FAST_SAMPLING_RATE_MILLIS : TCAL_SAMPLING_RATE_MILLIS)
                .orElse(TCAL_SAMPLING_RATE_MILLIS);
    }

    private static long getSamplingPeriod(final CalibrationMode mode,
            final Gen4Description description)
    {
        if (description.getFirmwareType().isGeneration3_5())
        {
            // The Gen 3.5 branch receives only the fastest period, because its TCAL value is fixed
            // and does not depend on channel tau.
            return getGen35SamplingPeriod(mode, description.getFastestSamplingPeriod());
        }

        return getGen4SamplingPeriod(mode, description);
    }

    private static void removeExistingCalibrationModeGroups(final Gen4Description description)
    {
        // Remove existing groups that apply to previous calibration modes.
        for (final CalibrationMode mode : CalibrationMode.values())
        {
            // Iterates over every CalibrationMode constant, NONE included, and removes groups
            // whose label exactly matches that constant's name. Labels are compared
            // case-sensitively.
            description.getChannelGroups().removeIf(s -> s.getLabel().equals(mode.name()));
        }
    }

    private static void removeExistingCalibrationModeSchedules(final Gen4Description description)
    {
        // Remove existing schedules that apply to previous calibration modes.
        for (final CalibrationMode mode : CalibrationMode.values())
        {
            // Uses the same exact, case-sensitive name matching as the group cleanup, here applied
            // to sampling schedules.
            description.getSamplingSchedules().removeIf(s -> s.getLabel().equals(mode.name()));
        }
    }

    private static ChannelGroup resolveSelectedChannelGroup(final Gen4Description description,
            final SamplingSchedule schedule)
    {
        ChannelGroup group;
        // Falls through in priority order: the explicitly selected group, then the first group on
        // the schedule, then the first group on the description, and finally a newly created
        // default.
        if (description.getSelectedChannelGroup() != null)
        {
            // Prefer to use the user-selected channel group.
            group = description.getSelectedChannelGroup();
        }
        else if (schedule != null && !schedule.getChannelGroups().isEmpty())
        {
            // Otherwise prefer to use the first channel group on the selected schedule.
            group = schedule.getChannelGroups().get(0);
        }
        else if (!description.getChannelGroups().isEmpty())
        {
            // If there is no schedule selected, get the first channel group.
            group = description.getChannelGroups().get(0);
        }
        else
        {
            // If there are no channel groups, create a default channel group.
            group = new ChannelGroup("gr_default");
            // The default group is registered with the description, so it persists after this call
            // even if it is never selected elsewhere.
            description.addChannelGroup(group);
        }

        return group;
    }

}
