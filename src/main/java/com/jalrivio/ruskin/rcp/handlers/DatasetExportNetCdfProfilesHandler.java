/*
 * Exports each dataset selected in the navigator to netCDF profile data in a folder the user
 * picks. It prompts for the folder, normalizes the path, and runs one NetCdfProfilesDataWriter per
 * dataset inside a ProgressMonitorDialog. The first failure is logged and shown in an error
 * dialog, then thrown as ExecutionException, which ends the loop and leaves the remaining datasets
 * unwritten. The command is enabled only when the NETCDF feature is on and every selected dataset
 * has a profile region.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.netcdf.NetCdfProfilesDataWriter;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.PlatformUI;

public class DatasetExportNetCdfProfilesHandler extends AbstractHandler {

	private static final Logger LOG = Logger.getLogger(DatasetExportNetCdfProfilesHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		List<IDataset> datasets = HandlerUtils.getDatasetsSelectedInNavigator();
		String folder = FileUtilities.getFolderNameDialogPrompt(RBRPreferences.getLastDataDirectory());
		// The folder prompt returns null when the user cancels it
		if (folder == null) {
			return null;
		}
		// Normalizing removes redundant segments, so a folder such as /data/./out becomes
		// /data/out before it is given to each writer.
		String path = Paths.get(folder).normalize().toString();

		ProgressMonitorDialog monitorDialog = new ProgressMonitorDialog(
				PlatformUI.getWorkbench().getDisplay().getActiveShell());

		for (IDataset dataset : datasets) {
			try {
				NetCdfProfilesDataWriter writer = new NetCdfProfilesDataWriter(path, dataset);
				// The arguments fork the writer onto a non-UI thread and make it cancellable; the
				// call blocks until that dataset is done.
				monitorDialog.run(true, true, writer);
			} catch (InvocationTargetException | InterruptedException | IOException e) {
				LOG.error("Failed to export dataset " + dataset.getFilename(), e);
				IStatus status = new Status(IStatus.ERROR, "netCDF Profiles", e.getMessage()); //$NON-NLS-1$
				ErrorDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
						Messages.FileExportAction_ERROR, Messages.FileExportAction_FAILED, status);
				throw new ExecutionException(e.getMessage(), e);
			}
		}

		return null;
	}
	
	@Override
	public boolean isEnabled() {
		// allMatch on an empty stream is true, so with nothing selected the command is enabled
		// whenever the feature is on.
		if(Features.NETCDF.isEnabled() &&
				HandlerUtils.getDatasetsSelectedInNavigator().stream()
						.allMatch(d -> !d.getProfileRegions().isEmpty())) {
			return true;
		}
		
		return false;
	}

}
