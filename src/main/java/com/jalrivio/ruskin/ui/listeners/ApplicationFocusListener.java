package com.jalrivio.ruskin.ui.listeners;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.ui.PlatformUI;

/**
 * Base class for listeners that track application focus. It registers itself on the shell of the
 * active workbench window when created and unregisters itself on dispose.
 */
public abstract class ApplicationFocusListener extends ShellAdapter {
	
	private static final Logger LOG = Logger.getLogger(ApplicationFocusListener.class);
	
	/**
	 * Requires an active workbench window at construction time; the same window must still be
	 * active at dispose, since it is looked up again there.
	 */
	protected ApplicationFocusListener() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().addShellListener(this);
	}
	
	/**
	 * Removes from whichever shell is active now, so it must be the shell registered in the
	 * constructor.
	 */
	public void dispose() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().removeShellListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellAdapter#shellActivated(org.eclipse.swt.events.ShellEvent)
	 */
	@Override
	public void shellActivated(ShellEvent e) {
		LOG.debug("Application regained focus");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellAdapter#shellDeactivated(org.eclipse.swt.events.ShellEvent)
	 */
	@Override
	public void shellDeactivated(ShellEvent e) {
		LOG.debug("Application lost focus");
	}
	
}
