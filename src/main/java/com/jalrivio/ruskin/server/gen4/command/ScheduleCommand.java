/*
 * Manages sampling schedules on the logger through the schedule command. Creating a schedule takes
 * two writes: a create naming the label, then an update carrying the schedule's toMap properties,
 * and the update is sent only if the create reported success. Reading either parses the schedule
 * summary into Schedules, or fetches one label and builds the SamplingSchedule subclass that
 * matches its reported mode. Directional schedules are checked before every update and given
 * defaults when invalid.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Schedules;
import com.jalrivio.ruskin.data.schedule.AggregateSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScheduleCommand extends Gen4Command {

    public static List<String> create(final CommandTransport transport, final boolean factoryLimited,
            final List<SamplingSchedule> schedules, final boolean online) throws InstrCommException {
        List<String> list;
        // Null or empty input returns an immutable empty list without contacting the logger.
        if ((schedules != null) && (!schedules.isEmpty())) {
            list = new ArrayList<>();
            Iterator<SamplingSchedule> iter = schedules.iterator();
            while (iter.hasNext()) {
                SamplingSchedule priorityIndexedSchedule = iter.next();
                // Without factory limits, storeInMemory is set to null on the caller's own
                // schedule objects, so the change outlasts this call.
                if (!factoryLimited) {
                    // clear the storeinmemory property for this mode
                    priorityIndexedSchedule.setStoreInMemory(null);
                }

                // The boolean result is ignored, so each label is added even when its create or
                // update reported false; the order matches the input list.
                create(transport, priorityIndexedSchedule, online);
                list.add(priorityIndexedSchedule.getLabel());
            }
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    public static boolean create(final CommandTransport transport, final SamplingSchedule schedule, final boolean online)
            throws InstrCommException {
        boolean isCreated = false;
        // If the create write returns false, no properties are sent and false is returned.
        if (create(transport, schedule.getLabel(), online)) {
            isCreated = update(transport, schedule, online);
        }
        return isCreated;
    }

    public static List<String> delete(final CommandTransport transport, final List<String> labels, final boolean online)
            throws InstrCommException {
        List<String> list;
        if (labels != null && !labels.isEmpty()) {
            // Process delete request and create an array list of schedule labels
            list = new ArrayList<>();
            for (String label : labels) {
                // Each label is returned whether or not its delete succeeded, because the write's
                // result is discarded.
                transport.writeToLogger("schedule", List.of("delete", label), online, false);
                list.add(label);
            }
        } else {
            // immediately return an empty list
            list = Collections.emptyList();
        }
        return list;
    }

    public static void delete(final CommandTransport transport, final String label, final boolean online) throws InstrCommException {
        transport.writeToLogger("schedule", List.of("delete", label), online, false);
    }

    public static boolean deleteAll(final CommandTransport transport, final boolean online) throws InstrCommException {
        // Sends "delete all" as the label arguments in a single write.
        return transport.writeToLogger("schedule", List.of("delete", "all"), online, false);
    }

    public static Schedules read(final CommandTransport transport) throws InstrCommException {

        Map<String, String> responseMap = transport.readMapFromLogger("schedule", false);

        // maxcount is required, since a missing or non-numeric value makes Integer.parseInt throw
        // NumberFormatException. availablemodes goes into a HashSet, so repeated modes collapse to
        // one.
        Schedules schedules = new Schedules(Integer.parseInt(responseMap.get("maxcount")),
                pipeDelimitedStringToList(responseMap.get("list")), new HashSet<>(pipeDelimitedStringToList(responseMap.get("availablemodes"))),
                pipeDelimitedStringToIntList(responseMap.get("availablefastperiods")));

        // factoryperiodlimit is optional and stays unset on Schedules when absent.
        if (responseMap.containsKey("factoryperiodlimit")) {
            schedules.setFactoryPeriodLimit(Integer.parseInt(responseMap.get("factoryperiodlimit")));
        }

        return schedules;
    }

    public static SamplingSchedule read(final CommandTransport transport, final String label, final List<ChannelGroup> channelGroups)
            throws InstrCommException {

        Map<String, String> response = transport.readMapFromLogger("schedule", List.of(label), false);

        SamplingMode mode = null;
        if (response.containsKey("mode")) {
            mode = SamplingMode.getSampleMode(response.get("mode"));
        }
        // A missing mode, or one that getSampleMode resolves to null, returns null. This guard
        // also keeps the switch below from throwing on a null enum.
        if (mode == null) {
            return null;
        }

        SamplingSchedule samplingSchedule;
        // Each mode gets its own subclass built from the same reply map and channel groups, and
        // any mode without a case returns null.
        switch (mode) {
        case CONTINUOUS:
            samplingSchedule = new ContinuousSamplingSchedule(label, response, channelGroups);
            break;
        case AGGREGATE:
            samplingSchedule = new AggregateSamplingSchedule(label, response, channelGroups);
            break;
        case AVERAGE:
            samplingSchedule = new AverageSamplingSchedule(label, response, channelGroups);
            break;
        case BURST:
            samplingSchedule = new BurstSamplingSchedule(label, response, channelGroups);
            break;
        case TIDE:
            samplingSchedule = new TideSamplingSchedule(label, response, channelGroups);
            break;
        case WAVE:
            samplingSchedule = new WaveSamplingSchedule(label, response, channelGroups);
            break;
        case REGIMES:
            samplingSchedule = new Gen4RegimesSamplingSchedule(label, response, channelGroups);
            break;
        case DDSAMPLING:
            samplingSchedule = new DirectionalSamplingSchedule(label, response, channelGroups);
            break;
        default:
            samplingSchedule = null;
            break;
        }
        return samplingSchedule;
    }

    /**
     * @param transport
     *            Connection to send the configuration message
     * @param schedule
     *            Schedule to configure
     * @return result of the write to the logger
     * @throws InstrCommException
     */
    public static boolean update(final CommandTransport transport, final SamplingSchedule schedule, final boolean online)
            throws InstrCommException {
        // The cast relies on DDSAMPLING schedules being DirectionalSamplingSchedule instances,
        // which read() ensures for the schedules it builds. Validation runs before toMap, so the
        // map is taken after any setDefaults call.
        if (schedule.getMode() == SamplingMode.DDSAMPLING) {
            validateDirectionalSampling((DirectionalSamplingSchedule) schedule);
        }
        return transport.writeToLogger("schedule", List.of(schedule.getLabel()), schedule.toMap(), online, false);
    }

    public static boolean updateAvailableFastPeriods(final CommandTransport transport, final List<Integer> intervals,
            final boolean online) throws InstrCommException {
        // Sent without a label as a schedule-wide setting; intListToPipeDelimitedString joins the
        // integers into one value.
        return transport.writeToLogger("schedule", Map.of("availablefastperiods", intListToPipeDelimitedString(intervals)), online, true);
    }

    private static void validateDirectionalSampling(final DirectionalSamplingSchedule schedule) {
        // An invalid directional schedule gets setDefaults called on it instead of the update
        // being rejected, so the caller's object changes.
        if (!schedule.isValid()) {
            schedule.setDefaults();
        }
    }

    protected static boolean create(final CommandTransport transport, final String label, final boolean online)
            throws InstrCommException {
        // First step of create: registers the label before update writes its properties.
        return transport.writeToLogger("schedule", List.of("create", label), online, false);
    }
}
