/*
 * Toggles automatic downloading of newly connected instruments and mirrors the setting in the menu
 * check mark. Turning download off while automatic deploy is on shows a warning first, but the new
 * value is applied either way. The command is always enabled.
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
 * Handler to set/toggle the automatic downloading of instruments.
 *
 */
public class InstrumentAutoDownloadToggleHandler extends AbstractHandler implements IElementUpdater {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Holds the new value, the opposite of the stored setting, so true here means download is
        // being switched on.
        boolean toggle = !ApplicationManager.getSingleton().isAutoDownloadInstrument();

        if (!toggle && ApplicationManager.getSingleton().isAutoDeployInstrument()) {
            MessageDialog.openWarning(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    Messages.AutoDeployDowloadInstrumentAction_Warning_Title,
                    Messages.AutoDeployDowloadInstrumentAction_Warning_Message);
        }

        ApplicationManager.getSingleton().setAutoDownloadInstrument(toggle);

        // Force the menu item to update
        ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
        // Triggers updateElement on this command's menu items so the check mark shows the value
        // just stored.
        service.refreshElements(event.getCommand().getId(), null);

        return null;
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
        // The check state comes from the application manager singleton, not from the handler.
        element.setChecked(ApplicationManager.getSingleton().isAutoDownloadInstrument());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
