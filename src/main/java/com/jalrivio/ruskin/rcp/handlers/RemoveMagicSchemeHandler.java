/*
 * Turns the remove-magic-scheme preference into a toggle command with a check mark. Executing
 * inverts the preference. The static listener, registered once at class load, reacts to changes of
 * that property by refreshing all UI elements of COMMAND. Each refresh calls updateElement, which
 * sets the check state from the current preference, so the mark also follows changes made outside
 * this command.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class RemoveMagicSchemeHandler extends AbstractHandler implements IElementUpdater
{
	public static final String COMMAND = "com.jalrivio.ruskin.rcp.command.removeMagicScheme";

	private static final Logger LOG = Logger.getLogger(RemoveMagicSchemeHandler.class);

	static
	{
		RBRPreferences.addPreferenceListener(event ->
		{
			if (RBRPreferences.isRemoveMagicSchemeProperty(event.getKey()))
			{
				try
				{
					PlatformUI.getWorkbench().getService(ICommandService.class).refreshElements(COMMAND, null);
				}
				catch (Exception e)
				{
					// Errors from the refresh are only logged inside the listener.
					LOG.error(e.getMessage(), e);
				}
			}
		});
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// The check state is not touched here; it updates through the preference listener.
		RBRPreferences.setRemoveMagicScheme(!RBRPreferences.isRemoveMagicScheme());

		return null;
	}

	@Override
	public void updateElement(@SuppressWarnings("rawtypes") UIElement element, @SuppressWarnings("rawtypes") Map parameters)
	{
		element.setChecked(RBRPreferences.isRemoveMagicScheme());
	}
}
