/*
 * Shows a module selection dialog for each ModuleSelectionEvent on the SWT display thread and
 * writes the user's choice back into the event. One instance is created eagerly. A static flag
 * makes events that arrive while a dialog is open return at once, leaving their selection unset.
 */
package com.jalrivio.ruskin.common.events.handlers;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.ui.ModuleSelectionEvent;
import com.jalrivio.ruskin.ui.logger2.factory.ModuleSelectionDialog;

import org.eclipse.swt.widgets.Display;

/**
 * This listener will catch the event where the user needs to select a module
 * for a channel, and the user will then set the appropriate option.
 */

public class ModuleSelectionEventListener
{
    private static final ModuleSelectionEventListener INSTANCE = new ModuleSelectionEventListener();
    /**
     * Set only inside the syncExec block, around the modal open call, and cleared once it returns.
     */
    private static boolean isModuleSelectionDialogOpen = false;

    private ModuleSelectionEventListener()
    {
        new EventManager(this);
    }

    public static ModuleSelectionEventListener getInstance()
    {
        return INSTANCE;
    }

    @Subscribe
    public void handleEvent(ModuleSelectionEvent event)
    {
        if (isModuleSelectionDialogOpen)
        {
            return;
        }

        // syncExec blocks the calling thread until the dialog closes and the selection is stored,
        // so the event holds the user's choice when handleEvent returns.
        Display.getDefault().syncExec(() ->
        {
            ModuleSelectionDialog moduleSelectionDialog = new ModuleSelectionDialog(event.getModules(), event.getChannel());
            isModuleSelectionDialogOpen = true;
            moduleSelectionDialog.open();
            isModuleSelectionDialogOpen = false;
            event.setModuleSelection(moduleSelectionDialog.getSelection());
        });
    }
}
