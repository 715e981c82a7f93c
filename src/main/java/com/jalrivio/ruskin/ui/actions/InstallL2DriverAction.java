/*
 * Installs the logger USB driver off the UI thread and reports the outcome in a message box. The
 * action is enabled only on Windows; run starts a new InstallDriverThread, which calls
 * L2Driver.install and posts either an error box or a success box back to the SWT display thread.
 */
package com.jalrivio.ruskin.ui.actions;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.update.driver.L2Driver;

import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class InstallL2DriverAction extends Action {
	private static class InstallDriverThread extends Thread {
		public InstallDriverThread() {
		}

		@Override
		public void run() {
			try {
				L2Driver.install();
			} catch (InterruptedException e) {
				// An exception message containing error=740 gets an extra paragraph telling the
				// user to run with administrator privileges; any other message is shown as it is.
				PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
					MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
							SWT.ICON_ERROR);
					messageBox.setText("Install logger USB driver");
					String messageBoxMessage = "Failed to install driver: " + e.getMessage()
							+ (e.getMessage().contains("error=740")
									? "\n\nPlease run Ruskin with administrator privileges in order to install the driver."
									: "");
					messageBox.setMessage(messageBoxMessage);
					messageBox.open();
				});
				// Returning here skips the success box below, so a failed install never also
				// reports success.
				return;
			} catch (IOException e) {
				PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
					MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
							SWT.ICON_ERROR);
					messageBox.setText("Install logger USB driver");
					String messageBoxMessage = "Failed to install driver: " + e.getMessage()
							+ (e.getMessage().contains("error=740")
									? "\n\nPlease run Ruskin with administrator privileges in order to install the driver."
									: "");
					messageBox.setMessage(messageBoxMessage);
					messageBox.open();
				});
				return;
			}

			// Reached only when install returned without throwing; the box is built on the display
			// thread because SWT widgets must be created there.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
						SWT.OK);
				messageBox.setText("Install logger USB driver");
				messageBox.setMessage("Logger driver has been installed");
				messageBox.open();
			});
		}
	}

	public InstallL2DriverAction(IWorkbenchWindow window) {
		super("Install logger USB driver");
		setId("updateFirmware");
		// Enablement is decided once, at construction, from the platform check.
		setEnabled(RuntimeOptions.isWindows());
	}

	@Override
	public void run() {
		// Each invocation starts a fresh thread, keeping the UI responsive while the install runs.
		InstallDriverThread thread = new InstallDriverThread();
		thread.start();
	}
}
