/*
 * Wires the Ruskin application into the Eclipse workbench lifecycle: it hands each new window to
 * ApplicationWorkbenchWindowAdvisor, names the first perspective, and runs the setup and teardown
 * around the workbench's life. initialize turns off layout save and restore and registers the
 * debug console. postStartup starts the calibration validation server and prunes unwanted
 * preference pages. postShutdown later removes that same console, then stops the proxy managers,
 * the Salesforce link, the RBRManager and the SQLite connections. The debugConsole field is the
 * only state, shared between initialize and postShutdown.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationServer;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.proxy.L1ProxyManager;
import com.jalrivio.ruskin.proxy.L2ProxyManager;
import com.jalrivio.ruskin.proxy.MLMProxyManager;
import com.jalrivio.ruskin.proxy.PA10ProxyManager;
import com.jalrivio.ruskin.proxy.WIFIProxyManager;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.consoles.DebugConsole;
import com.jalrivio.ruskin.ui.editors.util.GlobalEditorController;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	
	private static final Logger LOG = Logger.getLogger(ApplicationWorkbenchAdvisor.class);
	
	// Debug console of the Ruskin IDE
	private DebugConsole debugConsole;

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		// Called once per workbench window; the returned advisor owns that window's setup and
		// teardown.
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		// Save and restore are turned off in initialize, so no stored layout is brought back and a
		// new session's first window uses this perspective.
		return "com.jalrivio.ruskin.perspectives.Instrument";
	}
	
    /* (non-Javadoc)
     * @see org.eclipse.ui.application.WorkbenchAdvisor#initialize(org.eclipse.ui.application.IWorkbenchConfigurer)
     */
    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);   
        // Uses the configurer stored by the super call above, so it must come after it; the
        // workbench then neither saves nor restores window and perspective state.
        getWorkbenchConfigurer().setSaveAndRestore(false);
		
		// create the console
		debugConsole = new DebugConsole();

		// add the console to the console manager
		ConsolePlugin.getDefault().getConsoleManager()
						.addConsoles(new IConsole[] { debugConsole });
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.application.WorkbenchAdvisor#postShutdown()
     */
    @Override
    public void postShutdown() {
    	// Runs after the workbench has closed its windows, so UI-free cleanup goes here.
    	LOG.debug("Ruskin post shutdown tasks are executing."); //$NON-NLS-1$
    	
		// Shutdown runtime options
		RuntimeOptions.shutdown();
			
		// remove the console
		if (debugConsole != null) {
			// The null guard covers a shutdown that happens before initialize managed to create
			// the console.
			ConsolePlugin.getDefault().getConsoleManager()
							.removeConsoles(new IConsole[] { debugConsole });
		}    	
    			
		// Each shutdown has its own try/catch, so an exception from one service is logged and the
		// services after it are still shut down.
		try { L2ProxyManager.getInstance().shutdown(); }
		catch(Exception e) { LOG.error(e.getMessage(), e); }

		try { L1ProxyManager.getInstance().shutdown(); }
		catch(Exception e) { LOG.error(e.getMessage(), e); }
		
		try { MLMProxyManager.getInstance().shutdown(); }
		catch(Exception e) { LOG.error(e.getMessage(), e); }

		try { PA10ProxyManager.getInstance().shutdown(); }
		catch(Exception e) { LOG.error(e.getMessage(), e); }
		
		try { WIFIProxyManager.getInstance().shutdown(); }
		catch(Exception e) { LOG.error(e.getMessage(), e); }
		
    	// SalesforceManager is closed through a static call, unlike the singleton managers around
    	// it.
    	try { SalesforceManager.close(); }
    	catch(Exception e) { LOG.error(e.getMessage(), e); }
		
    	try { RBRManager.getInstance().shutdown(); }
		catch(Exception e) { LOG.error(e.getMessage(), e); }
    	
		// The SQLite connections are closed after the proxies and RBRManager have been stopped.
		try { ConnectionManager.closeAll(); }
    	catch(Exception e) { LOG.error(e.getMessage(), e); }

		// The workbench's own post-shutdown work runs only after all of Ruskin's services are
		// down.
		super.postShutdown();
				
		LOG.debug("Ruskin post shutdown tasks are finished."); //$NON-NLS-1$
    	
    }   	
 
    /* (non-Javadoc)
     * @see org.eclipse.ui.application.WorkbenchAdvisor#postStartup()
     */
    public void postStartup() {
    	// Start the Calibration Validation server at application startup.
    	CalibrationValidationServer.start();
    	
    	// Initialize the Global Editor Controller.
    	GlobalEditorController.getInstance();

		// Remove the preference pages we do not want to be shown
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		// Each remove takes a page ID; an ID that is not registered in the running installation
		// just matches no node.
		pm.remove("org.eclipse.ui.preferencePages.Workbench"); //$NON-NLS-1$
		pm.remove("org.eclipse.team.ui.TeamPreferences"); //$NON-NLS-1$
		pm.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage"); //$NON-NLS-1$ 
		pm.remove("org.eclipse.help.ui.browsersPreferencePage"); //$NON-NLS-1$
		pm.remove("org.eclipse.ant.ui.AntPreferencePage"); //$NON-NLS-1$
		pm.remove("org.eclipse.jdt.ui.preferences.JavaBasePreferencePage"); //$NON-NLS-1$
		pm.remove("org.eclipse.m2e.core.preferences.Maven2PreferencePage"); //$NON-NLS-1$
		pm.remove("org.eclipse.pde.ui.MainPreferencePage"); //$NON-NLS-1$
	}
}
