/*
 * Reads the logger's "simulation" group into a Simulation and writes a Simulation's own map back.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Simulation;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Map;

/**
 * Gen4 Simulation Commands
 * 
 */
public class SimulationCommand extends Gen4Command {

    /** Retrieve an instrument's simulation settings */
    public static Simulation read(CommandTransport transport) throws InstrCommException {
        Map<String, String> map = transport.readMapFromLogger("simulation", false);
        // Long.parseLong throws NumberFormatException when "period" is absent or not a whole
        // number, so a partial readback fails here instead of yielding a Simulation.
        return new Simulation(
                map.get("state"), 
                Long.parseLong(map.get("period")), 
                pipeDelimitedStringToList(map.get("channellist")));
    }

    /** Update an instrument's simulation settings */
    public static boolean update(CommandTransport transport, Simulation simulation, boolean expectResponse) 
        throws InstrCommException 
    {
        return transport.writeToLogger("simulation", simulation.toMap(), expectResponse, true);
    }
}
