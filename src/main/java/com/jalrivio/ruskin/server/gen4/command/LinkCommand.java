package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.LinkPowerDescription;
import com.jalrivio.ruskin.data.gen4.SerialCommunication;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * All link/* commands are defined here.
 */
public class LinkCommand extends Gen4Command {

    /**
     * Read the available serial baud rates of the connected serial module.
     *
     * link/serial/availablebaudrates
     *
     * @param transport the transport
     * @return the available baudrates.
     * @throws InstrCommException timeout
     */
    public static List<Integer> getAvailableBaudrates(CommandTransport transport) throws InstrCommException {
        // The reply key repeats the command name, and a missing key gives an empty list.
        Map<String, String> map = transport.readMapFromLogger("link", List.of("serial", "availablebaudrates"), false);
        List<Integer> baudrates = getBaudrates(map.get("availablebaudrates"));
        return baudrates;
    }

    /**
     * Read all of the available serial modes mapped to a valid byte command.
     *
     * link/serial/availablemodes
     *
     * @param transport the transport
     * @return the available modes.
     * @throws InstrCommException timeout
     */
    public static List<L2SerialMode> getAvailableModes(CommandTransport transport) throws InstrCommException {
        Map<String, String> map = transport.readMapFromLogger("link", List.of("serial", "availablemodes"), false);
        List<L2SerialMode> modes = getModes(map.get("availablemodes"));
        return modes;
    }

    /**
     * Get the currently selected serial mode.
     *
     * link/serial
     *
     * @param transport the transport
     * @return the currently selected serial mode.
     * @throws InstrCommException timeout
     */
    public static L2SerialMode getMode(CommandTransport transport) throws InstrCommException {
        return readSerial(transport).getMode();
    }

    /**
     * Read the modules attached to the instrument and their associated properties
     *
     * link
     *
     * @param transport the transport
     * @return the info string as read from the Link
     * @throws InstrCommException timeout
     */
    public static String read(CommandTransport transport) throws InstrCommException {
        return transport.readFromLogger("link", false);
    }

    /**
     * Read Serial properties.
     *
     * link/serial
     *
     * @param transport the transport
     * @return the serial communication
     * @throws InstrCommException timeout
     */
    public static SerialCommunication readSerial(CommandTransport transport) throws InstrCommException {
        Map<String, String> map = transport.readMapFromLogger("link", List.of("serial"), false);

        // A missing mode maps to NONE, and a missing baudrate to 0.
        L2SerialMode mode = L2SerialMode.getMode(map.getOrDefault("mode", L2SerialMode.NONE.getModeText()));
        int baudRate = map.containsKey("baudrate") ? Integer.parseInt(map.get("baudrate")) : 0;
        return new SerialCommunication(mode, baudRate);
    }

    /**
     * Set a serial baud rate.
     *
     * The status of the connection is not checked. Additionally no prior
     * knowledge is required for the value of the available baud rates.
     *
     * link/serial -baudrate=
     *
     * @param transport the transport
     * @param baudrate baudrate to set.
     * @param expectOutput true if the command is expected to return output.
     *
     * @return true if successful
     */
    public static boolean setBaudrate(CommandTransport transport, int baudrate, boolean expectOutput) {
        // Failures are swallowed and reported only as false. The exception cause is lost.
        try {
            return transport.writeToLogger("link", List.of("serial"),
                    Map.of("baudrate", Integer.toString(baudrate)), expectOutput, false);
        } catch (InstrCommException e) {
            return false;
        }
    }

    /**
     * Set the serial mode.
     *
     * The status of the connection is not checked. Additionally no prior
     * knowledge is required for the value of the available serial modes.
     *
     * link/serial -mode=
     *
     * @param transport the transport
     * @param mode a mode selected from the active list {@link #getAvailableModes(CommandTransport)}.
     * @param expectOutput true if the command is expected to return output.
     *
     * @return true if successful
     */
    public static boolean setMode(CommandTransport transport, L2SerialMode mode, boolean expectOutput) {
        // A null mode is rejected before anything is sent.
        if (mode == null) {
            return false;
        }
        try {
            return transport.writeToLogger("link", List.of("serial"),
                    Map.of("mode", mode.getModeText()), expectOutput, false);
        } catch (InstrCommException e) {
            return false;
        }
    }

    /**
     *
     * @param transport the transport
     * @param power the power description to write.
     * @param expectOutput true if the command is expected to return output.
     *
     * @return false if a timeout or other error
     * @throws InstrCommException timeout
     */
    public static boolean writePower(CommandTransport transport, LinkPowerDescription power, boolean expectOutput)
            throws InstrCommException {
        // Power settings are written under link/serial, not under a separate power path.
        return transport.writeToLogger("link", List.of("serial"), power.getMap(), expectOutput, true);
    }

    /**
     *
     * @param transport the transport
     * @param baudrate baudrate to set.
     * @param mode     a mode selected from the active list {@link #getAvailableModes(CommandTransport)}.
     * @param expectOutput true if the command is expected to return output.
     *
     * @return false if a timeout or other error
     * @throws InstrCommException timeout
     */
    public static boolean writeSerial(CommandTransport transport, int baudrate,
                                       L2SerialMode mode, boolean expectOutput) throws InstrCommException {
        // TreeMap sends the keys in sorted order, so baudrate goes out before mode. mode must be
        // non-null here.
        Map<String, String> map = new TreeMap<>();
        map.put("baudrate", Integer.toString(baudrate));
        map.put("mode", mode.getModeText());
        return transport.writeToLogger("link", List.of("serial"), map, expectOutput, true);
    }

    /**
     *
     * @param transport the transport
     * @param baudrate baudrate to set.
     * @param expectOutput true if the command is expected to return output.
     *
     * @return false if a timeout or other error
     * @throws InstrCommException timeout
     */
    public static boolean writeSerialBaud(CommandTransport transport, int baudrate,
                                           boolean expectOutput) throws InstrCommException {
        return transport.writeToLogger("link", List.of("serial"), Map.of(
                "baudrate", Integer.toString(baudrate)), expectOutput, false);
    }

    private static List<Integer> getBaudrates(String string) {
        if (string == null || string.isEmpty()) {
            return Collections.emptyList();
        }
        // Each item must be an integer string, otherwise NumberFormatException is thrown. For
        // example, "9600|115200" gives [9600, 115200].
        return pipeDelimitedStringToList(string).stream().mapToInt(Integer::valueOf).boxed().collect(Collectors.toList());
    }

    private static List<L2SerialMode> getModes(String string) {
        if (string == null || string.isEmpty()) {
            return Collections.emptyList();
        }
        // Each pipe item is mapped through L2SerialMode.getMode, and what an unknown text gives
        // depends on that method.
        return pipeDelimitedStringToList(string).stream().map(L2SerialMode::getMode).collect(Collectors.toList());
    }
}
