/*
 * Reopens the workbench intro part, which the log message treats as the release notes page. Any
 * open instance is closed first and a fresh one is shown in full rather than standby mode.
 */
package com.jalrivio.ruskin.rcp.handlers;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;

public class ShowReleaseNotesHandler extends AbstractHandler
{
	private static final Logger LOG = Logger.getLogger(ShowReleaseNotesHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IIntroManager mgr = PlatformUI.getWorkbench().getIntroManager();
		IIntroPart existing = mgr.getIntro();
		if (existing != null)
		{
			if (!mgr.closeIntro(existing))
			{
				LOG.warn("The open release notes page refused to close, so it was not refreshed");
				// If the open intro refuses to close, showing it again would not refresh it, so
				// the handler stops here.
				return null;
			}
		}
		IIntroPart part = mgr.showIntro(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), false);
		if (part != null)
		{
			mgr.setIntroStandby(part, false);
		}
		return null;
	}
}
