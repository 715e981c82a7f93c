/*
 * Reads and writes the logger's "settings" group, which holds the prompt and confirmation flags.
 * Each update method turns its boolean into a state string with State.getState and sends it
 * through the shared private writer.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Settings;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Map;

/**
 * Gen4 Settings Commands
 * 
 */
public class SettingsCommand extends Gen4Command {
    
    /** Read an instrument's settings */
    public static Settings read(CommandTransport transport) throws InstrCommException {
        Map<String, String> map = transport.readMapFromLogger("settings", false);
        // Settings takes prompt first and confirmation second, each converted from the readback's
        // state string.
        return new Settings(State.isEnabled(map.get("prompt")), State.isEnabled(map.get("confirmation")));
    }
    
    /** Update an instrument's confirmation settings */
    public static boolean updateConfirmation(CommandTransport transport, boolean enabled, boolean expectResponse)
            throws InstrCommException 
    {
        return update(transport, "confirmation", State.getState(enabled), expectResponse);
    }
    
    /** Update an instrument's prompt settings */
    public static boolean updatePrompt(CommandTransport transport, boolean enabled, boolean expectResponse) 
            throws InstrCommException 
    {
        return update(transport, "prompt", State.getState(enabled), expectResponse);
    }

    /** Write a single settings command to the logger */
    private static boolean update(CommandTransport transport, String setting, String state, boolean expectResponse) 
            throws InstrCommException 
    {
        // Map.of builds a one-entry map, so each call writes exactly one setting, and it throws
        // NullPointerException if the state string is null.
        return transport.writeToLogger("settings", Map.of(setting, state), expectResponse, false);
    }
}
