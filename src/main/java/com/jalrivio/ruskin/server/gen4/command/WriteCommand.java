/*
 * Sends the logger's "write" settings from a Write object's map, retrying once if the transport
 * throws.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Write;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

/**
 * Gen4 Write Command
 */
public class WriteCommand extends Gen4Command {


    /** Update the write / log settings, retrying once on failure */
    public static boolean write(CommandTransport transport, Write write, boolean expectResponse) 
            throws InstrCommException 
    {
        final int ATTEMPTS = 2;
        int attempt = 0;
        
        // attempt goes 0→1 on the first pass and 1→2 on the second, so a second InstrCommException
        // sees 2 ≥ 2 and is rethrown. A false result returns at once without a retry.
        while (attempt++ < ATTEMPTS) {
            try {
                return transport.writeToLogger("write", write.getMap(), expectResponse, true);
            } catch (InstrCommException exception) {
                if (attempt >= ATTEMPTS) {
                    throw exception;
                }
            }
        }
        
        return false;
    }
    
}
