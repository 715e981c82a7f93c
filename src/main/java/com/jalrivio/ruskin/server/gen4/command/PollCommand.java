/*
 * Requests readings with the poll command, for all channels, for a channel list or for a group
 * list, and returns the raw reply text. Every method catches InstrCommException and returns "", so
 * a failed poll looks the same as an empty reply.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.List;
import java.util.Map;

public class PollCommand extends Gen4Command {

    public static String pollAllChannels(final CommandTransport transport) {
        String msgStr = "";
        try {
            // The factory-role flag from RuntimeOptions is passed with every poll.
            msgStr = transport.readFromLogger("poll", RuntimeOptions.hasFactoryRole());
        } catch (InstrCommException e) {
            // return blank
        }
        return msgStr;
    }

    public static String pollChannels(final CommandTransport transport, final List<String> channels) {
        String msgStr = "";
        try {
            // The channels travel as a single "channellist" value built by
            // listToPipeDelimitedString; pollGroups sends "grouplist" the same way.
            msgStr = transport.readFromLogger("poll", Map.of("channellist", listToPipeDelimitedString(channels)),
                    RuntimeOptions.hasFactoryRole());
        } catch (InstrCommException e) {
            // return blank
        }
        return msgStr;
    }

    public static String pollGroups(final CommandTransport transport, final List<String> groups) {
        String msgStr = "";
        try {
            msgStr = transport.readFromLogger("poll", Map.of("grouplist", listToPipeDelimitedString(groups)),
                    RuntimeOptions.hasFactoryRole());
        } catch (InstrCommException e) {
            // return blank
        }
        return msgStr;
    }
}
