package com.jalrivio.ruskin.rcp;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
 public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    /**
     * Windows get their menus and actions from other contributions, not from this advisor.
     */
    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    /**
     * Left empty, so this advisor adds no menu-bar entries.
     */
    @Override
    protected void fillMenuBar(IMenuManager menuBar) {
    }

	/**
	 * Left empty, so no actions are created for any window.
	 */
	@Override
    protected void makeActions(IWorkbenchWindow window) {
    }
}
