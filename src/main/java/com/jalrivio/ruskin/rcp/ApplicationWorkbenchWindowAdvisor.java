/*
 * Sets up the single Ruskin workbench window across its lifecycle. preWindowOpen maximizes the
 * shell, hides the cool bar, status line and progress indicator, and sets a title from
 * DeveloperModeIndicator.buildTitle. postWindowCreate and postWindowOpen hide the unwanted action
 * sets again. postWindowOpen then installs the indicator that keeps the title and styling in step
 * with preferences, and starts the proxy managers, RBRManager and the background update checks.
 * dispose undoes the indicator before the window goes away. The order matters: the static title is
 * needed before the window opens, and the indicator can be installed only once the shell exists.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.proxy.L1ProxyManager;
import com.jalrivio.ruskin.proxy.L2ProxyManager;
import com.jalrivio.ruskin.proxy.MLMProxyManager;
import com.jalrivio.ruskin.proxy.PA10ProxyManager;
import com.jalrivio.ruskin.proxy.WIFIProxyManager;
import com.jalrivio.ruskin.rcp.properties.SelectionInformationSourceProvider;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.editors.util.GlobalEditorController;
import com.jalrivio.ruskin.ui.views.navigator.view.GlobalViewsController;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.util.PrefUtil;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	private static final Logger LOG = Logger.getLogger(ApplicationWorkbenchWindowAdvisor.class);

	private DeveloperModeIndicator developerModeIndicator;

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
		// Flushes the workbench preference stores each time a window advisor is built, before the
		// window is configured.
		PrefUtil.savePrefs();
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void dispose() {
		// Remove the preference listener and the developer-mode tab marker before the
		// window is released.
		if (developerModeIndicator != null) {
			// Removes the preference listener and the tab marker.
			developerModeIndicator.dispose();
			// Clearing the field keeps a second dispose call from disposing the indicator twice.
			developerModeIndicator = null;
		}
		super.dispose();
	}

	@Override
	public void openIntro() {

		// Does not call super, so no intro is opened; the preference is also set to false, so the
		// intro stays off.
		PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_INTRO, "false");
	}

	@Override
	public void postWindowCreate() {
		IWorkbenchPage page = getWindowConfigurer().getWindow().getActivePage();
		// The cheat-sheet set is hidden here on the window's active page as soon as the page
		// exists; removeUnwantedActionSets also covers it.
		page.hideActionSet("org.eclipse.ui.cheatsheets.actionSet");

		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// Maximizes the shell again once the window has been created, repeating the request made
		// in preWindowOpen.
		configurer.getWindow().getShell().setMaximized(true);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

		// Configure the shell's initial state: maximized and without the cool bar,
		// status line, or progress indicator.
		configurer.getWindow().getShell().setMaximized(true);
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(false);
		// This title reflects the developer state at open time; once the indicator is installed in
		// postWindowOpen, it updates the title when preferences change.
		configurer.setTitle(DeveloperModeIndicator.buildTitle(RuntimeOptions.isDeveloper()));
		configurer.setShowProgressIndicator(false);

		// Runs before the window opens and again in postWindowOpen, so pages created in between
		// also lose these sets.
		removeUnwantedActionSets();
	}

	@Override
	public void postWindowOpen() {
		removeUnwantedActionSets();

		// Indicate developer mode: tab markers, window title and developer styling.
		developerModeIndicator = new DeveloperModeIndicator(getWindowConfigurer());
		// Registers the preference listener and the tab marker, then applies the current state;
		// the field is kept so dispose can undo this.
		developerModeIndicator.install();

		SelectionInformationSourceProvider.registerProviders();

		// Start the proxy managers and the RBRManager.
		try {
			// The getInstance calls are made only for their side effect of creating each proxy
			// manager singleton; the return values are discarded.
			L1ProxyManager.getInstance();
			L2ProxyManager.getInstance();
			MLMProxyManager.getInstance();
			PA10ProxyManager.getInstance();
			WIFIProxyManager.getInstance();

			// All of these steps share one try block, so an exception anywhere skips the rest,
			// including the update checks, and is logged as an RBRManager start failure.
			RBRManager manager = RBRManager.getInstance();
			manager.configureAndStart();
			// The manager is handed to RuskinApplicationManager only after configureAndStart
			// returns without throwing.
			RuskinApplicationManager.setManager(manager);
			GlobalEditorController.getInstance();
			GlobalViewsController.getInstance();

			// Check for application, firmware, feature and marketing updates
			// automatically when starting Ruskin.
			AutomaticUpdateCheck updateChecker = new AutomaticUpdateCheck();
			// Each check only schedules its own system job and returns at once, so none of them
			// delays the window.
			updateChecker.checkForUpdates();

			updateChecker.checkForFirmwareUpdates();

			updateChecker.checkForFeatureUpdates();
			
			// Check if there are promotions that need to be updated.
			updateChecker.checkForMarketingUpdates();
		}
		catch (Exception e) {
			LOG.error(String.format("Failed to start RBRManager -- %s", e.toString()), e);
		}
	}

	/**
	 * Hides the action sets that expose functionality the Ruskin IDE should not
	 * offer. Applied to every existing window and page before and after the window
	 * opens.
	 */
	private void removeUnwantedActionSets() {
		String[] removeActionSets = { "org.eclipse.ui.actionSet.openFiles", "org.eclipse.search.searchActionSet",
				"org.eclipse.ui.cheatsheets.actionSet", "org.eclipse.ui.actionSet.keyBindings",
				"org.eclipse.ui.edit.text.actionSet.navigation",
				"org.eclipse.ui.edit.text.actionSet.annotationNavigation",
				"org.eclipse.ui.edit.text.actionSet.convertLineDelimitersTo",
				"org.eclipse.ui.edit.text.actionSet.openExternalFile", "org.eclipse.ui.externaltools.ExternalToolsSet",
				"org.eclipse.ui.WorkingSetActionSet", "org.eclipse.update.ui.softwareUpdates",
				"org.eclipse.ui.actionSet.openFiles", "org.eclipse.mylyn.tasks.ui.navigation",
				"org.eclipse.equinox.p2.ui.sdk.update", "org.eclipse.text.quicksearch.actionSet" };

		// Covers every workbench window and page, not just the one this advisor configures.
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (String set : removeActionSets) {
					page.hideActionSet(set);
				}
			}
		}
	}

}
