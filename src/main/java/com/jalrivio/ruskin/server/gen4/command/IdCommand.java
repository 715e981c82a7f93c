package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Id;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Map;

/**
 * Reads identity data with the "id" command; parsing is shared with Id4Command through Id.get.
 */
public class IdCommand extends Gen4Command {
	
	/**
     * Read the generation 4 connected sensor data.
     *
     * @return the Id instrument object.
     * @throws InstrCommException if communication with the instrument fails.
     */
    public static Id read(CommandTransport transport) throws InstrCommException {
        Map<String, String> parameters = transport.readMapFromLogger("id", false);
        return Id.get(parameters);
    }
    
    /**
     * Read the generation 4 connected sensor data.
     *
     * @param timeout Timeout for the query
     * @param attempts Attempts for the query
     * @return the Id instrument object.
     * @throws InstrCommException if communication with the instrument fails.
     */
    public static Id read(CommandTransport transport, int timeout, int attempts) throws InstrCommException {
    	// Same query as read(transport) but with a caller-chosen timeout and number of attempts.
    	Map<String, String> parameters = transport.readMapFromLogger("id", false, timeout, attempts);
        return Id.get(parameters);
    }
}
