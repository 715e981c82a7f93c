/*
 * Opens a data file by running a LoadFileAction bound to the active workbench window. Any
 * exception thrown while the action is set up or run is wrapped in an ExecutionException so the
 * command framework reports it.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.actions.LoadFileAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

public class DatasetOpenHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			LoadFileAction loadFileAction = new LoadFileAction();
			loadFileAction.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			// init must come first so the action has the window it works in; the run argument is
			// passed as null.
			loadFileAction.run(null);
		} catch (Exception e) {
			throw new ExecutionException(e.getMessage(), e);
		}

		return null;
	}

}
