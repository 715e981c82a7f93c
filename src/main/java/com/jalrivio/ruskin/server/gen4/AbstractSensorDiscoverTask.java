package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.SensorType;
import com.jalrivio.ruskin.data.logger2.SensorUtils;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Base for tasks that match a newly discovered sensor to existing channel groups and sampling
 * schedules in the instrument description, or create new ones.
 */
public abstract class AbstractSensorDiscoverTask {
    protected final Gen4Description description;

    protected AbstractSensorDiscoverTask(Gen4Description description) {
        this.description = description;
    }

    public abstract String discover() throws InstrCommException;

    /**
     * Keeps only the channels whose label the sensor lists; an empty sensor label list yields a
     * group with no channels.
     */
    protected ChannelGroup createChannelGroup(Sensor sensor, List<L2RuskinChannel> channels) {
        return new ChannelGroup(
                discoveredGroupLabelOf(sensor),
                channels.stream()
                        .filter(c -> sensor.getChannelLabels().contains(c.getLabel()))
                        .collect(Collectors.toList())
        );
    }

    protected static String discoveredGroupLabelOf(Sensor sensor) {
        return sensor.withSerialNumber(groupLabelOf(sensor));
    }

    protected static String discoveredScheduleLabelOf(Sensor sensor) {
        return sensor.getDiscoveredScheduleName();
    }

    /**
     * A sensor without a type gets "gr_default"; otherwise "gr_" plus the type's schedule name.
     */
    protected static String groupLabelOf(Sensor sensor) {
        return String.format("%s%s",
                "gr_",
                Optional.ofNullable(sensor.getType()).map(SensorType::getScheduleName).orElse("default"));
    }

    protected SamplingSchedule createSamplingSchedule(Sensor sensor, ChannelGroup channelGroup) {
        // The schedule starts at the fastest period the instrument offers that is not shorter than
        // what the group's channels allow.
        int fastestSamplingPeriod = fastestAllowedPeriod(description.getShortestSamplingPeriod(channelGroup));
        SamplingSchedule schedule = new ContinuousSamplingSchedule(
                discoveredScheduleLabelOf(sensor),
                fastestSamplingPeriod
        );
        schedule.addChannelGroup(channelGroup);
        return schedule;
    }

    /**
     * Picks the smallest available fast period at or above shortestPeriod, e.g. options 250, 500
     * and 1000 with shortest 300 give 500. With no option left it falls back to 1000, or to
     * shortestPeriod rounded up to whole seconds when that is longer.
     */
    private int fastestAllowedPeriod(int shortestPeriod) {
        return description.getAvailableFastPeriods().stream()
                .filter(r -> r >= shortestPeriod)
                .min(Integer::compareTo)
                .orElse(Math.max(1000, (shortestPeriod + 999) / 1000 * 1000)); // minimal allowable fast period is 1 second
    }

    /**
     * Tries three matches in order: label assigned at discovery, group label derived from the
     * sensor label, then channel coverage. The first hit wins.
     */
    protected Optional<ChannelGroup> getChannelGroup(Sensor sensor) {
        List<ChannelGroup> channelGroups = description.getChannelGroups();
        if (sensor.getType() != null) {
            // look for a ChannelGroup that contains channels with the same label as we've assigned to the new Sensor
            List<String> discoveredLabels = List.of(discoveredGroupLabelOf(sensor), groupLabelOf(sensor));
            // The label with the serial number is tried before the plain type label, and a group
            // only counts if it shares at least one channel with the sensor.
            Optional<ChannelGroup> matchByDiscoveredLabel = discoveredLabels.stream()
                    .flatMap(label -> channelGroups.stream().filter(group -> group.getLabel().equals(label)))
                    .filter(group -> group.getChannelLabelsList().stream().anyMatch(sensor.getChannelLabels()::contains))
                    .findFirst();
            if (matchByDiscoveredLabel.isPresent()) {
                return matchByDiscoveredLabel;
            }
        }

        // look for a ChannelGroup that has the same label as the Sensor
        List<String> sensorLabels = sensor.getChannelLabels();
        // Only a label with exactly one underscore yields a candidate, e.g. "abc_123" gives
        // "gr_abc". Any other label gives "", which matches only a group with an empty label.
        String[] sensorLabelParts = sensor.getLabel().split("_");
        String sensorLabel = sensorLabelParts.length == 2
                ? String.format("%s%s", "gr_", sensorLabelParts[0])
                : "";

        Optional<ChannelGroup> matchByModelName = channelGroups.stream()
                .filter(group -> group.getLabel().equals(sensorLabel))
                .findFirst();
        if (matchByModelName.isPresent()) {
            return matchByModelName;
        }

        // look for a group that contains all of the sensor's channels
        Optional<ChannelGroup> matchByChannels = sensorLabels.isEmpty()
                ? Optional.empty()
                : channelGroups.stream()
                .filter(g -> g.getChannelLabelsList().containsAll(sensorLabels))
                .min(Comparator.comparingInt(g -> Math.abs(g.getChannelLabelsList().size() - sensorLabels.size())));
        if (matchByChannels.isPresent()) {
            return matchByChannels;
        }

        // group could not be found
        return Optional.empty();
    }

    /**
     * Same three-step lookup as getChannelGroup, applied to sampling schedules.
     */
    protected Optional<SamplingSchedule> getSchedule(Sensor sensor) {
        List<SamplingSchedule> samplingSchedules = description.getSamplingSchedules();
        if (sensor.getType() != null) {
            // look for a schedule that contains channels with the same label as we've assigned to the new Sensor
            List<String> discoveredLabels = List.of(discoveredScheduleLabelOf(sensor), sensor.getScheduleName());
            Optional<SamplingSchedule> matchByDiscoveredLabel = discoveredLabels.stream()
                    .flatMap(label -> samplingSchedules.stream().filter(s1 -> s1.getLabel().equals(label)))
                    .filter(s -> s.getChannelLabelsList().stream().anyMatch(sensor.getChannelLabels()::contains))
                    .findFirst();
            if (matchByDiscoveredLabel.isPresent()) {
                return matchByDiscoveredLabel;
            }
        }

        // look for a schedule that has the same label as the Sensor
        String scheduleLabel = SensorUtils.buildScheduleLabel(sensor);
        Optional<SamplingSchedule> matchByModelName = samplingSchedules.stream()
                .filter(s1 -> s1.getLabel().equals(scheduleLabel))
                .findFirst();
        if (matchByModelName.isPresent()) {
            return matchByModelName;
        }

        // look for a schedule that contains all of the sensor's channels
        List<String> sensorLabels = sensor.getChannelLabels();
        // An empty channel list is excluded for the same reason as in getChannelGroup. The closest
        // size wins among schedules that cover every sensor channel.
        Optional<SamplingSchedule> matchByChannels = sensorLabels.isEmpty()
                ? Optional.empty()
                : samplingSchedules.stream()
                .filter(s -> s.getChannelLabelsList().containsAll(sensorLabels))
                .min(Comparator.comparingInt(s -> Math.abs(s.getChannelLabelsList().size() - sensorLabels.size())));
        if (matchByChannels.isPresent()) {
            return matchByChannels;
        }

        // schedule could not be found
        return Optional.empty();
    }

    /**
     * Checks all existing schedules and raises the measurement period of those that measure
     * faster than their channels allow.
     *
     * @return list of schedules that were slowed down
     */
    protected List<SamplingSchedule> slowSchedulesToAllowedRate() {
        List<SamplingSchedule> slowedSchedules = new ArrayList<>();
        for (SamplingSchedule schedule : description.getSamplingSchedules()) {
            Long measurementPeriod = schedule.getMeasurementPeriod();
            int shortestPeriod = description.getShortestSamplingPeriod(schedule);
            // A null or non-positive measurement period is left unchanged. The new value may
            // exceed shortestPeriod, because it is rounded up to an available fast period.
            if (measurementPeriod != null && measurementPeriod > 0 && measurementPeriod < shortestPeriod) { // expected to slow the rate of schedule
                schedule.setMeasurementPeriod((long) fastestAllowedPeriod(shortestPeriod));
                slowedSchedules.add(schedule);
            }
        }
        return slowedSchedules;
    }
}
