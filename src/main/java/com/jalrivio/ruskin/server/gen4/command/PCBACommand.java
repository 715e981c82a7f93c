/*
 * Sends pcba commands over a CommandTransport to create, configure, power, discover, delete and
 * read PCBA entries on the logger. Creating an entry takes two writes: a create command naming the
 * label, then a write of the entry's property map under that label. Bulk reads and bulk deletes
 * first fetch the pcba list, a pipe-separated label string in which "none" means empty, and then
 * send one request per label. Bulk methods return the labels they acted on, or an immutable empty
 * list for null or empty input.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.PowerDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PCBACommand extends Gen4Command {

    static boolean create(final CommandTransport transport, final PCBA pcba, final boolean online)
            throws InstrCommException {
        // The create write's own result is not checked; only the property write below decides the
        // return value.
        transport.writeToLogger("pcba", List.of("create", pcba.getLabel()), online, true);
        return transport.writeToLogger("pcba", List.of(pcba.getLabel()), pcba.getMap(), online, true);
    }

    public static List<String> create(final CommandTransport transport, final List<PCBA> pcbaList, final boolean online)
            throws InstrCommException {
        List<String> createdList;
        // Null and empty input both give Collections.emptyList(), which is immutable, so callers
        // cannot add to the result.
        if ((pcbaList != null) && (!pcbaList.isEmpty())) {
            createdList = new ArrayList<>();
            for (PCBA pcba : pcbaList) {
                // Only labels whose property write returned true are collected. An
                // InstrCommException stops the loop after earlier entries have already been sent,
                // and no list is returned.
                if (create(transport, pcba, online)) {
                    createdList.add(pcba.getLabel());
                }
            }
        } else {
            createdList = Collections.emptyList();
        }
        return createdList;
    }

    /**
     * Same two-step sequence as create, but the properties come from getLegacyMap instead of
     * getMap.
     */
    static boolean createLegacy(final CommandTransport transport, final PCBA pcba, final boolean online)
            throws InstrCommException {
        transport.writeToLogger("pcba", List.of("create", pcba.getLabel()), online, true);
        return transport.writeToLogger("pcba", List.of(pcba.getLabel()), pcba.getLegacyMap(), online, true);
    }

    public static List<String> createLegacy(final CommandTransport transport, final List<PCBA> pcbaList, final boolean online)
            throws InstrCommException {
        List<String> createdList;
        if ((pcbaList != null) && (!pcbaList.isEmpty())) {
            createdList = new ArrayList<>();
            for (PCBA pcba : pcbaList) {
                if (createLegacy(transport, pcba, online)) {
                    createdList.add(pcba.getLabel());
                }
            }
        } else {
            createdList = Collections.emptyList();
        }
        return createdList;
    }

    public static List<String> delete(final CommandTransport transport, final List<PCBA> pcbaList, final boolean online)
            throws InstrCommException {
        List<String> list;
        if ((pcbaList != null) && (!pcbaList.isEmpty())) {
            // Labels are taken up front, and every one is returned whatever each delete write
            // reports; their order follows pcbaList.
            list = pcbaList.stream().map(PCBA::getLabel).collect(Collectors.toList());
            for (String label : list) {
                transport.writeToLogger("pcba", List.of("delete", label), online, true);
            }
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    public static void deleteAll(final CommandTransport transport, final boolean online) throws InstrCommException {
        Map<String, String> response = transport.readMapFromLogger("pcba", false); // get list of pcbas
        // A missing "list" key or the value "none" means there is nothing to delete, and the
        // method returns without writing.
        if ((response.containsKey("list")) && (!"none".equals(response.get("list")))) {
            // remove each pcba individually
            List<String> pcbas = Arrays.asList(response.get("list").split("\\|"));
            // The pipe is escaped because split takes a regex. For example, "a|b" deletes a and
            // then b, and split drops any trailing empty pieces.
            for (String pcba : pcbas) {
                transport.writeToLogger("pcba", List.of("delete", pcba), online, true);
            }
        }
    }

    public static Map<String, String> discovery(final CommandTransport transport, final int addressStart) throws InstrCommException {
        // The start address is sent as its decimal string, so 16 becomes "16", and the reply map
        // is returned unparsed.
        return transport.readMapFromLogger("pcba", List.of("discover", String.valueOf(addressStart)), true);
    }

    public static boolean power(final CommandTransport transport, final PCBA pcba, final PowerDescription string, final boolean online)
            throws InstrCommException {
        // Writes only the power settings under the PCBA's label; no create command comes before
        // it.
        return transport.writeToLogger("pcba", List.of(pcba.getLabel()), string.getMap(), online, true);
    }

    public static List<PCBA> read(final CommandTransport transport) throws InstrCommException {
        List<PCBA> pcbas;
        Map<String, String> response = transport.readMapFromLogger("pcba", false); // get list of PCBAs
        if ((response.containsKey("list")) && (!"none".equals(response.get("list")))) {
            pcbas = new ArrayList<>();
            List<String> list = Arrays.asList(response.get("list").split("\\|"));
            // Each label costs one more round trip through read(transport, label), and an
            // InstrCommException on any label discards the partial list.
            for (String label : list) {
                pcbas.add(read(transport, label));
            }
        } else {
            pcbas = Collections.emptyList();
        }
        return pcbas;
    }

    public static PCBA read(final CommandTransport transport, final String label) throws InstrCommException {
        // The label is both the request argument and the new PCBA's label; the whole reply map
        // goes to the PCBA constructor.
        return new PCBA(label, transport.readMapFromLogger("pcba", List.of(label), false));
    }
}
