/*
 * Command handler that opens a new SimulationByNumberDialog each time the command is executed; it
 * keeps no state and always returns null.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.dialogs.simulation.developer.SimulationByNumberDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DeveloperSimulatedByNumberHandler extends AbstractHandler {

    public DeveloperSimulatedByNumberHandler() {
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        new SimulationByNumberDialog().open();
        return null;
    }
}
