/*
 * Brings the first registered DebugConsole into the console view; if none is registered nothing is
 * shown, and any failure is rethrown as an ExecutionException carrying the original cause.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.consoles.DebugConsole;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

public class ShowDebugConsoleHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		try
		{
			for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			{
				if (console instanceof DebugConsole)
				{
					ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);

					// Stops after the first match, so only one console is shown.
					break;
				}
			}
		}
		catch (Exception e)
		{
			throw new ExecutionException(e.getMessage(), e);
		}

		return null;
	}
}
