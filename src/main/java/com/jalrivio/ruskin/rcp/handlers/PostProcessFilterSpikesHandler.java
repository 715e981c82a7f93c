/*
 * Exposes the post-process spike filtering preference as a checkable command that flips the stored
 * value and shows it as a check mark. A static listener, added once when the class is loaded,
 * watches for changes to that preference key. On a change it asks the command service to refresh
 * every UI element bound to COMMAND, and the framework then calls updateElement to read the
 * preference again.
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

public class PostProcessFilterSpikesHandler extends AbstractHandler implements IElementUpdater
{
	public static final String COMMAND = "com.jalrivio.ruskin.rcp.command.postProcessFilterSpikes";

	private static final Logger LOG = Logger.getLogger(PostProcessFilterSpikesHandler.class);

	static
	{
		RBRPreferences.addPreferenceListener(event ->
		{
			if (RBRPreferences.isPostProcessFilterSpikesProperty(event.getKey()))
			{
				try
				{
					PlatformUI.getWorkbench().getService(ICommandService.class).refreshElements(COMMAND, null);
				}
				catch (Exception e)
				{
					// Refresh failures are logged and not rethrown out of the listener.
					LOG.error(e.getMessage(), e);
				}
			}
		});
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// The check mark is not set here; it follows through the preference listener's refresh.
		RBRPreferences.setPostProcessFilterSpikes(!RBRPreferences.isPostProcessFilterSpikes());

		return null;
	}

	@Override
	public void updateElement(UIElement element, Map parameters)
	{
		element.setChecked(RBRPreferences.isPostProcessFilterSpikes());
	}
}
