/*
 * Opens the network device connection dialog, preset to the WINCH device type, on the workbench's
 * modal dialog shell.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.device.NetworkConnectionDeviceType;
import com.jalrivio.ruskin.ui.dialogs.NetworkDeviceConnectionDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

public class WinchConnectHandler extends AbstractHandler {

  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    new NetworkDeviceConnectionDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
        NetworkConnectionDeviceType.WINCH).open();
    // The dialog does all the work; the command result is always null.
    return null;
  }

}
