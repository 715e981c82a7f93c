/*
 * Provides a checkable command for the remove-sim-label preference. execute negates the stored
 * value. A listener added in the static initializer filters preference events for that property
 * and refreshes every element of COMMAND. The framework then calls updateElement, which copies the
 * current preference into the check state, so any change to the preference reaches the check mark
 * the same way.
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

public class RemoveSimLabelHandler extends AbstractHandler implements IElementUpdater
{
	public static final String COMMAND = "com.jalrivio.ruskin.rcp.command.removeSimLabel";

	private static final Logger LOG = Logger.getLogger(RemoveSimLabelHandler.class);

	static
	{
		RBRPreferences.addPreferenceListener(event ->
		{
			if (RBRPreferences.isRemoveSimLabelProperty(event.getKey()))
			{
				try
				{
					PlatformUI.getWorkbench().getService(ICommandService.class).refreshElements(COMMAND, null);
				}
				catch (Exception e)
				{
					// Errors from the refresh are logged and caught, so the listener does not
					// throw them back to the preference notifier.
					LOG.error(e.getMessage(), e);
				}
			}
		});
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		RBRPreferences.setRemoveSimLabel(!RBRPreferences.isRemoveSimLabel());

		return null;
	}

	@Override
	public void updateElement(@SuppressWarnings("rawtypes") UIElement element, @SuppressWarnings("rawtypes") Map parameters)
	{
		element.setChecked(RBRPreferences.isRemoveSimLabel());
	}
}
