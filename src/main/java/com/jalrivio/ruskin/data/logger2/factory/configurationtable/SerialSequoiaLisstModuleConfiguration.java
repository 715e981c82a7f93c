/*
 * Holds configuration tables as raw char arrays keyed by table id, with no field-level values.
 * setBytes stores a table, getBytes returns it, and set ignores its input. copy goes through clone
 * so that each copy has its own map, and JSON conversion is not supported.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.util.HashMap;
import java.util.Map;

public class SerialSequoiaLisstModuleConfiguration implements Configuration {
    
    private Map<Integer, char[]> map = new HashMap<Integer, char[]>();
    
    @Override
    public Object clone()
        throws CloneNotSupportedException {
        // The copy gets its own map, so a setBytes on either object is not seen by the other.
        SerialSequoiaLisstModuleConfiguration clone = (SerialSequoiaLisstModuleConfiguration) super.clone();
        // The HashMap copy is shallow, so both objects still point at the same char arrays until
        // one of them replaces an entry.
        clone.map = new HashMap<Integer, char[]>(map);
        return clone;
    }
    
    @Override
    public SerialSequoiaLisstModuleConfiguration copy() {
        try {
            return (SerialSequoiaLisstModuleConfiguration) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    @Override
    public char[] getBytes(int tableId) {
        // An id that was never stored yields a new empty array, not null.
        return map.getOrDefault(tableId, new char[0]);
    }
    
    @Override
    public void set(Map<String, Object> map) {
        // Values are not mapped for this configuration
    }
    
    @Override
    public void setBytes(char[] bytes, int tableId) {
        // Replaces any earlier array for this id and keeps the array given, not a copy of it.
        map.put(tableId, bytes);
    }
    
    @Override
    public JsonNode toJsonNode() {
        throw new UnsupportedOperationException();
    }
}
