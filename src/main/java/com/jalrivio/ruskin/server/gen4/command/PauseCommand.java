/*
 * Sends a pause command and maps the reply's "status" value to an InstrumentState. It returns
 * empty when the reply is null or empty, lacks status, or has a status with no mapping.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Map;
import java.util.Optional;

public class PauseCommand extends Gen4Command {

    public static Optional<InstrumentState> write(final CommandTransport transport) throws InstrCommException {
        Optional<InstrumentState> oState;
        Map<String, String> response = transport.readMapFromLogger("pause", false);
        if ((response != null) && (!response.isEmpty()) && (response.containsKey("status"))) {
            // ofNullable covers a status text that getState maps to null.
            oState = Optional.ofNullable(Gen4InstrumentState.getState(response.get("status")));
        } else {
            oState = Optional.empty();
        }
        return oState;
    }
}
