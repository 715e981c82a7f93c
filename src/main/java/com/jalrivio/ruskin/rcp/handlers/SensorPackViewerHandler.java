/*
 * Opens the sensor pack dialog on the shell supplied by the AbstractRbrHandler base class,
 * creating a new dialog on each execution.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.developer.SensorPackDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class SensorPackViewerHandler extends AbstractRbrHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{

		final SensorPackDialog dialog = new SensorPackDialog(getShell());
		dialog.open();

		return null;
	}
}
