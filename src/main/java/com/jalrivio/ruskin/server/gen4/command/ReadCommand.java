/*
 * Sends a read request built from r's map, stores the reply's "data" value into r itself (null if
 * absent) and returns that same object.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Read;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Map;

public class ReadCommand extends Gen4Command {

    public static Read read(final CommandTransport transport, final Read r) throws InstrCommException {
        Map<String, String> response = transport.readMapFromLogger("read", r.getMap(), true);
        r.setData(response.get("data"));
        return r;
    }
}
