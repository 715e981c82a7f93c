/*
 * Builds an immutable node description from a label and a string map, taking address, pcba and
 * class with an empty-string default when absent and splitting the pipe-separated portlist entry
 * into a list. Equality and hash codes use all five fields, while toString shows only label and
 * address.
 */
package com.jalrivio.ruskin.data.gen4;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Node (device) that can use a particular set of ports at a known address.
 */
public class Node {
    private final String label;
    private final String address;
    private final String pcba;
    private final List<String> portList;
    private final String nodeClass;

    /**
     * @param label Node label
     * @param map Map describing node parameters
     */
    public Node(String label, Map<String, String> map) {
        this.label = label;
        address = map.getOrDefault("address", "");
        pcba = map.getOrDefault("pcba", "");
        nodeClass = map.getOrDefault("class", "");
        String ports = map.get("portlist");
        // A missing portlist entry or the literal none gives an empty list rather than a list
        // holding "none".
        if (ports == null || "none".equals(ports)) {
            portList = Collections.emptyList();
        } else {
            // Splits on a literal pipe, escaped because split takes a regex, so "a|b" gives [a,
            // b]; String.split drops trailing empty pieces, so "a|b|" also gives [a, b]. List.of
            // yields an unmodifiable list.
            portList = List.of(ports.split("\\|"));
        }
    }

    public String getLabel() {
        return label;
    }

    public String getAddress() {
        return address;
    }

    public String getPcba() {
        return pcba;
    }

    public List<String> getPortList() {
        return portList;
    }

    public String getNodeClass() {
        return nodeClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Node node)) {
            return false;
        }
        if (Objects.equals(label, node.label) && Objects.equals(address, node.address)
                && Objects.equals(pcba, node.pcba) && Objects.equals(portList, node.portList)
                && Objects.equals(nodeClass, node.nodeClass)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, address, pcba, portList, nodeClass);
    }

    @Override
    public String toString() {
        return String.format("Node %s (%s)", label, address);
    }
}
