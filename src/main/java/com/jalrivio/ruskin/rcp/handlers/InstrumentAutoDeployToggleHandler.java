/*
 * Toggles whether newly connected instruments are deployed automatically and keeps the menu check
 * mark in step with that setting. Turning it on while automatic download is off shows a warning
 * but still applies the change. The command stays disabled until deployment settings exist.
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
 *
 * Application defaults for newly connected instruments. --Automatically Deploy Instruments
 *
 *
 * Handler to set and toggle the automatic deploying state.
 *
 *
 */
public class InstrumentAutoDeployToggleHandler extends AbstractHandler implements IElementUpdater {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Holds the new value, which is the opposite of the current setting.
        boolean toggle = !ApplicationManager.getSingleton().isAutoDeployInstrument();

        if (toggle && !ApplicationManager.getSingleton().isAutoDownloadInstrument()) {
            MessageDialog.openWarning(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), "Warning",
                    Messages.AutoDeployConfigureInstrumentAction_Warning_Message);
        }

        ApplicationManager.getSingleton().setAutoDeployInstrument(toggle);

        // Force the menu item to update
        ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
        // Asks the framework to call updateElement for this command's menu items, which reads the
        // new setting back into their check state.
        service.refreshElements(event.getCommand().getId(), null);

        return null;
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
        // The check state is read from the application manager singleton rather than kept in the
        // handler, so it shows the stored value whenever the element is refreshed.
        element.setChecked(ApplicationManager.getSingleton().isAutoDeployInstrument());
    }

    @Override
    public boolean isEnabled() {

        // return this only enabled if a deployment setting is present
        if (AutoDeploySettingsHandler.getDeploymentSettings() != null) {
            return true;
        }

        return false;
    }
}
