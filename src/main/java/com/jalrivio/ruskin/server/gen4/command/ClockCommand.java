/*
 * Reads and sets the logger's clock through its "clock" command, either as a whole Clock or one
 * field at a time. Every call passes false as the final transport argument.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Clock;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Map;

public class ClockCommand extends Gen4Command {

    public static Clock read(CommandTransport commandClient) throws InstrCommException {
        // datetime and offsetfromutc go straight to Clock, so an absent key arrives as null.
        Map<String, String> map = commandClient.readMapFromLogger("clock", false);
        return new Clock(map.get("datetime"), map.get("offsetfromutc"));
    }

    public static boolean update(CommandTransport commandClient, Clock clock, boolean unlock) throws InstrCommException {
        // Writes every field that clock.toMap produces in a single command.
        return commandClient.writeToLogger("clock", clock.toMap(), unlock, false);
    }

    public static boolean updateDateTime(CommandTransport commandClient, String dateTime, boolean unlock) throws InstrCommException {
        return commandClient.writeToLogger("clock", Map.of("datetime", dateTime), unlock, false);
    }

    public static boolean updateOffsetFromUtc(CommandTransport commandClient, String offsetFromUtc, boolean unlock) throws InstrCommException {
        return commandClient.writeToLogger("clock", Map.of("offsetfromutc", offsetFromUtc), unlock, false);
    }
}
