/*
 * Lists and configures the logger's ports through the port command. read() fetches the label list,
 * treats a missing list or "none" as no ports, and then reads each label separately into a Port.
 * Each setter sends a one-entry map under the port's current label and returns that write's
 * boolean.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Port;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PortCommand extends Gen4Command {

    public static List<Port> read(final CommandTransport transport) throws InstrCommException {
        Map<String, String> response = transport.readMapFromLogger("port", false);
        String listValue = response.get("list");
        // A missing key yields null here, so it ends in the same empty result as "none".
        if ((listValue == null) || ("none".equals(listValue))) {
            return Collections.emptyList();
        }

        List<Port> ports = new ArrayList<>();
        for (String p : pipeDelimitedStringToList(listValue)) {
            // Costs one extra request per label, and an InstrCommException for any port abandons
            // the whole list.
            ports.add(read(transport, p));
        }

        return ports;
    }

    public static Port read(final CommandTransport transport, final String label) throws InstrCommException {
        Map<String, String> response = transport.readMapFromLogger("port", List.of(label), true);
        // Logs the unparsed reply at info level on every single-port read, before Port interprets
        // it.
        Logger.getLogger(PortCommand.class).info("Gen4 port '" + label + "' raw response = " + response);
        return new Port(label, response);
    }

    public static boolean setProtocol(final CommandTransport transport, final String label, final String protocol, final boolean online)
            throws InstrCommException {
        return transport.writeToLogger("port", List.of(label), Map.of("protocol", protocol), online, true);
    }

    public static boolean setBaud(final CommandTransport transport, final String label, final String baud, final boolean online)
            throws InstrCommException {
        return transport.writeToLogger("port", List.of(label), Map.of("baud", baud), online, true);
    }

    public static boolean lock(final CommandTransport transport, final String label, final boolean lock, final boolean online)
            throws InstrCommException {
        // The boolean is sent as "on" or "off".
        String strLock = lock ? "on" : "off";
        return transport.writeToLogger("port", List.of(label), Map.of("lock", strLock), online, true);
    }

    public static boolean relabel(final CommandTransport transport, final String label, final String newLabel, final boolean online)
            throws InstrCommException {
        // Addresses the port by its old label and sends the new label as the "label" value.
        return transport.writeToLogger("port", List.of(label), Map.of("label", newLabel), online, true);
    }
}
