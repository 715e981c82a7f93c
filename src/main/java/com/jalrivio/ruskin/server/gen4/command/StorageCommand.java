package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Storage;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.List;
import java.util.Map;

/**
 * Gen4 Storage Commands
 * 
 */
public class StorageCommand extends Gen4Command {

    /**
     * Zero stands for an unknown byte count when a field is missing or cannot be parsed.
     */
    private static final long UNKNOWN_BYTE_COUNT = 0;
    
    /** Delete files and directory structure from the logger */
    public static boolean reformatMemory(CommandTransport transport) throws InstrCommException {
        // Always expects a response, whatever the caller is doing.
        return transport.writeToLogger("storage", List.of("eraseall"), true, true);
    }
    
    /** Get the logger's storage parameters */
    public static Storage read(CommandTransport transport) throws InstrCommException {
        Map<String, String> map = transport.readMapFromLogger("storage", true);
        // The presence of sn selects the fuller form that also carries type, serial and access;
        // otherwise only the three byte counts are read.
        if (map.containsKey("sn")) {
            return new Storage(parseLong(map, "used", UNKNOWN_BYTE_COUNT), 
                    parseLong(map, "remaining", UNKNOWN_BYTE_COUNT), 
                    parseLong(map, "size", UNKNOWN_BYTE_COUNT),
                    map.get("type"), 
                    map.get("sn"), 
                    map.get("access"));
        } else {
            return new Storage(parseLong(map, "used", UNKNOWN_BYTE_COUNT), 
                    parseLong(map, "remaining", UNKNOWN_BYTE_COUNT), 
                    parseLong(map, "size", UNKNOWN_BYTE_COUNT));
        }
    }
    
    /**
     * Get the size of the logger's user memory partition
     * @return the size of the user memory partition
     * @throws InstrCommException if failed to read the partition size
     */
    public static long readStorageMemoryUserSize(CommandTransport transport) throws InstrCommException {
        // A missing or unparseable size is read as 0.
        return parseLong(transport.readFromLogger("storage", List.of("memoryusersize"), true), 
                "memoryusersize", 0);
    }
    
    /** Get memory type from the logger */
    public static MemoryType readStorageType(CommandTransport transport) throws InstrCommException {
        return MemoryType.stringToMemoryType(transport.readFromLogger("storage", List.of("type"), true));
    }

    /** Get number of bytes of storage used */
    public static long readUsedMemory(CommandTransport transport) throws InstrCommException {
        String memUsed = transport.readFromLogger("storage", List.of("used"), false);
        return parseLong(memUsed, "used", 0);
    }
    
    /**
     * Request instrument access to storage.
     * 
     * @return whether the storage access was successfully set. 
     * @throws InstrCommException if failed to write storage access
     */
    public static boolean setStorageAccessToInstrument(CommandTransport transport) throws InstrCommException {
        // The access writes always expect a response and pass false as the last flag.
        return transport.writeToLogger("storage", Map.of("access", "instrument"),
                true, false);
    }
    
    /**
     * Request USB host access to storage.
     * 
     * @return whether the storage access was successfully set. 
     * @throws InstrCommException if failed to write storage access
     */
    public static boolean setStorageAccessToUsbHost(CommandTransport transport) throws InstrCommException {
        return transport.writeToLogger("storage", Map.of("access", "usbhost"),
                true, false);
    }

    /**
     * Set the logger's user memory partition size
     * @param expectResponse whether instrument is expected to respond to a write (enter passthrough)
     * @param userEraseBlockSize in bytes
     * @return true if the write was successful or false otherwise
     * @throws InstrCommException if failed to write the partition size
     */
    public static boolean writeMemoryUserSize(CommandTransport transport, boolean expectResponse, long userEraseBlockSize)
            throws InstrCommException {
        return transport.writeToLogger("storage", 
                Map.of("memoryusersize", Long.toString(userEraseBlockSize)), expectResponse, true);
    }
}
