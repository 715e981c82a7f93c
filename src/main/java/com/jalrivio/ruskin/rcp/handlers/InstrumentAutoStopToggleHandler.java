/*
 * Toggles automatic stopping of connected instruments and keeps the menu check mark in step.
 * Switching it on may first show one notice; then the value is stored and the menu refreshed.
 * Switching it off shows no message.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.views.navigator.controller.ApplicationManager;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/**
 * Handler to set and toggle the auto stop instrument state.
 *
 */
public class InstrumentAutoStopToggleHandler extends AbstractHandler implements IElementUpdater {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        boolean toggle = !ApplicationManager.getSingleton().isAutoStopInstrument();

        // At most one message appears. With auto deploy on, only the information notice shows,
        // even if auto download is off. The warning shows only when both deploy and download are
        // off.
        if (toggle && ApplicationManager.getSingleton().isAutoDeployInstrument()) {
            MessageDialog.openInformation(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    Messages.AutoDeployStopInstrumentAction_Notice_Title,
                    Messages.AutoDeployStopInstrumentAction_Notice_Stop_and_enable_message);
        } else if (toggle && !ApplicationManager.getSingleton().isAutoDownloadInstrument()) {
            MessageDialog.openWarning(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    Messages.AutoDeployStopInstrumentAction_Notice_Title,
                    Messages.AutoDeployStopInstrumentAction_Notice_erase_message);
        }

        // The value is applied whether or not a message was shown, because the dialogs only
        // inform.
        ApplicationManager.getSingleton().setAutoStopInstrument(toggle);

        // Force the menu item to update
        ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
        // Makes the framework call updateElement so the check mark reflects the stored value.
        service.refreshElements(event.getCommand().getId(), null);

        return null;
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
        element.setChecked(ApplicationManager.getSingleton().isAutoStopInstrument());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
