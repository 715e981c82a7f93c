/*
 * Lets the user pick a .rbrsa file, decrypts its text into JSON, builds a ServiceAction from it
 * and runs it with a progress monitor. getServiceActionFile prepares the file dialog to start in
 * the directory saved in preferences. execute writes the chosen directory back to that same
 * preference. Any failure while reading, decrypting, parsing or running is reported to the user by
 * handleError.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.serviceactions.ServiceActionRunner;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

/**
 * The handler for loading a service action file and running it.
 * 
 * 
 */

public class ServiceActionRunHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		RSKFileDialog dialog = getServiceActionFile();

		// open returns null when the user cancels, and then nothing is saved or run.
		String filename = dialog.open();

		if (filename != null)
		{
			// Save the path so it is the default location next time the dialog is opened.

			RBRPreferences.setFactoryConfigurationFileDirectory(dialog.getFilterPath());

			try
			{
				byte[] bytes = Files.readAllBytes(Paths.get(filename));
				// The file bytes are turned into a UTF-8 string before decryption, so the file
				// must hold text that Security.decrypt accepts.
				String json = Security.decrypt(new String(bytes, StandardCharsets.UTF_8));
				ServiceAction serviceAction = ServiceAction.from(json);
				ServiceActionRunner.runWithProgressMonitor(serviceAction);
			}
			catch (Exception e)
			{
				// Catching Exception covers I/O, decryption, parsing and runner failures alike,
				// each shown as an error dialog with the exception message.
				handleError(e);
			}
		}

		return null;
	}

	private void handleError(Exception e)
	{
		UserNotification.error("Failed to execute Service Action", e.getMessage());
	}

	private RSKFileDialog getServiceActionFile()
	{
		// Get the file name from the user.

		RSKFileDialog dialog = new RSKFileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				SWT.OPEN);

		dialog.setText("Load Service Action file");

		// Set the initial file filter path to be what the user last selected.

		String path = RBRPreferences.getFactoryConfigurationFileDirectory();

		// The same preference that execute updates after a successful pick, so the dialog reopens
		// where the user last chose a file.
		dialog.setFilterPath(path);

		dialog.setFilterNames(new String[] { "rbrsa" });

		dialog.setFilterExtensions(new String[] { "*.rbrsa" });

		dialog.setFilterIndex(0);

		return dialog;
	}

	@Override
	public boolean isEnabled()
	{
		List<IInstrument> instruments = HandlerUtils.getInstrumentsSelectedInNavigator();

		// allMatch is true for an empty selection, so the command is also enabled when no
		// instrument is selected. Otherwise each selected instrument must be non-simulated, a
		// ClientL2Model and not logging. The instanceof test runs before the cast, so the cast
		// cannot fail.
		return instruments.stream().allMatch(
				i -> !i.isSimulated() && (i instanceof ClientL2Model) && !( ((ClientL2Model) i).isLoggingEnabled() ));
	}
}
