/*
 * Handles the event viewer command by building an event monitor dialog on the display of the
 * inherited shell, sized 950 by 1000 and placed by the inherited location helper.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.events.EventMonitorDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Shows the Event Monitor Dialog.
 *
 *
 */
public class EventViewerDialogHandler extends AbstractRbrHandler {

    private static final int DIALOG_WIDTH = 950;
    private static final int DIALOG_HEIGHT = 1000;

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        new EventMonitorDialog(getShell().getDisplay(),
                getInitialLocation(DIALOG_WIDTH, DIALOG_HEIGHT));
        return null;
    }
}
