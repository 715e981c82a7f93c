/*
 * Wraps the logger's "config" command. read lists the configurations or loads one by label,
 * matching its schedule labels against schedules the caller supplies, while create, update and
 * delete write them. Every call passes false as the final transport argument.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Configurations;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigCommand extends Gen4Command {

    public static boolean create(CommandTransport commandClient, Configuration configuration, boolean unlock) throws InstrCommException {
        // Creation takes two steps: the label is created first, and the full configuration map is
        // written only if that succeeded.
        if (create(commandClient, configuration.getLabel(), unlock)) {
            return update(commandClient, configuration, unlock);
        }
        return false;
    }

    public static boolean delete(CommandTransport commandClient, List<Configuration> configurations, boolean unlock) throws InstrCommException {
        var labels = configurations.stream().map(Configuration::getLabel).collect(Collectors.toList());
        // Per-label results are ignored and true is returned. A transport exception stops the
        // loop, leaving earlier labels deleted.
        for (String label: labels) {
            commandClient.writeToLogger("config", List.of("delete", label), unlock, false);
        }
        return true;
    }

    public static boolean deleteAll(CommandTransport commandClient, boolean unlock) throws InstrCommException {
        return commandClient.writeToLogger("config", List.of("delete", "all"), unlock, false);
    }

    public static Configurations read(CommandTransport commandClient) throws InstrCommException {
        Map<String, String> map = commandClient.readMapFromLogger("config", false);
        // A missing count or maxcount key makes parseInt throw NumberFormatException.
        return new Configurations(
            Integer.parseInt(map.get("count")),
            Integer.parseInt(map.get("maxcount")),
            pipeDelimitedStringToList(map.get("list")));
    }

    public static Configuration read(CommandTransport commandClient, String label, List<SamplingSchedule> schedules) throws InstrCommException {
        Map<String, String> map = commandClient.readMapFromLogger("config", List.of(label), false);
        var configuration = new Configuration(label);
        var scheduleList = map.get("schedulelist");
        // An absent schedulelist, or "none", yields a configuration with no schedules.
        if (Objects.nonNull(scheduleList) && !"none".equals(scheduleList)) {
            // Set.of rejects duplicates, so a schedulelist naming a label twice throws
            // IllegalArgumentException. Labels with no matching schedule are ignored.
            var labels = Set.of(scheduleList.split("\\|"));
            if (labels.stream().anyMatch("sch_all"::equals)) {
                // sch_all in schedulelist --> we use all available schedules except for the composite schedules
                schedules.stream()
                    .filter(s -> !s.isCompositeSchedule())
                    .forEach(configuration::addSamplingSchedule);
            } else {
                // the ones in schedulelist:
                schedules.stream()
                    .filter(s -> labels.contains(s.getLabel()))
                    .forEach(configuration::addSamplingSchedule);
            }
        }
        return configuration;
    }

    public static boolean update(CommandTransport commandClient, Configuration configuration, boolean unlock) throws InstrCommException {
        return commandClient.writeToLogger("config", List.of(configuration.getLabel()), configuration.toMap(), unlock, false);
    }

    protected static boolean create(CommandTransport commandClient, String label, boolean unlock) throws InstrCommException {
        return commandClient.writeToLogger("config", List.of("create", label), unlock, false);
    }
}
