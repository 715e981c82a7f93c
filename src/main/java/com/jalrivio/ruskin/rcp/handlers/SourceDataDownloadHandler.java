/*
 * Opens the source data download dialog through its static openDialog method, passing the shell
 * supplied by the AbstractRbrHandler base class.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.developer.SourceDataDownloadDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class SourceDataDownloadHandler extends AbstractRbrHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		SourceDataDownloadDialog.openDialog(getShell());

		return null;
	}
}
