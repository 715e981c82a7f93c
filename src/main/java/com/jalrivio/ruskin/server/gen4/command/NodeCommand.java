package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Node;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * All node/* commands are defined here.
 */
public class NodeCommand extends Gen4Command {

    /**
     * Get node information for all listed nodes.
     *
     * node
     *
     * @param transport the transport
     * @return the nodes or empty list.
     * @throws InstrCommException timeout
     */
    public static List<Node> read(CommandTransport transport) throws InstrCommException {
        // A missing list key or the literal "none" gives an empty list, without any per-node
        // queries.
        Map<String, String> map = transport.readMapFromLogger("node", false);
        String nodes = map.get("list");
        if (nodes == null || "none".equals(nodes)) {
            return Collections.emptyList();
        }
        List<Node> result = new ArrayList<>();
        // One extra round trip per label, and the first failing node aborts the whole read.
        for (String label : pipeDelimitedStringToList(nodes)) {
            result.add(read(transport, label));
        }
        return result;
    }

    /**
     * Get node information for a specific module.
     *
     * node/[node label]
     *
     * @param transport the transport
     * @param label     the node label
     * @return the node
     * @throws InstrCommException timeout
     */
    public static Node read(CommandTransport transport, String label) throws InstrCommException {
        Map<String, String> map = transport.readMapFromLogger("node", List.of(label), true);
        // The raw reply is logged at info level on every node read.
        Logger.getLogger(NodeCommand.class).info("Gen4 node '" + label + "' raw response = " + map);
        return new Node(label, map);
    }

    /**
     * Find all task nodes connected via serial.
     *
     * node/discover
     *
     * @param transport the transport
     * @return the labels of the found nodes
     * @throws InstrCommException timeout
     */
    public static List<String> discover(CommandTransport transport) throws InstrCommException {
        // discover can take longer than an ordinary read, hence the long-running call. If the
        // found key is missing, the result depends on pipeDelimitedStringToList.
        Map<String, String> map = transport.readMapFromLongRunningOperation("node", List.of("discover"), true);
        return pipeDelimitedStringToList(map.get("found"));
    }

    /**
     * Update the label of a specific node.
     *
     * node/[old-node-label]
     *
     * @param transport the transport
     * @param oldLabel     the old node label
     * @param newLabel     the new node label
     * @param expectOutput true if the command is expected to return output.
     *
     * @return false if a timeout or other error
     * @throws InstrCommException timeout
     */
    public static boolean relabel(CommandTransport transport, String oldLabel, String newLabel,
                                   boolean expectOutput) throws InstrCommException {
        // The node is addressed by its old label, and the new label is sent as a parameter.
        return transport.writeToLogger("node", List.of(oldLabel),
                Map.of("label", newLabel), expectOutput,true);
    }
}
