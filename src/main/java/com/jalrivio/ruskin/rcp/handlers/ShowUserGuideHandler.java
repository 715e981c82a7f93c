/*
 * Command handler that opens a bundled PDF guide in the workbench's external browser. It reads the
 * guide parameter and looks up a relative path for it in a fixed map whose keys are display names.
 * It then resolves that path inside the manuals plugin bundle, turns the result into a file URL
 * and hands it to the browser. A missing, empty or unknown parameter returns without doing
 * anything. Any failure while opening is logged and rethrown as an ExecutionException.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.manuals.ManualPluginActivator;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

public class ShowUserGuideHandler extends AbstractHandler {
	
	public static final String COMMAND = "com.jalrivio.ruskin.rcp.command.show.user.guide";
	/**
	 * The parameter id is the command id with ".parameter.guide" appended. Its value must be one
	 * of the DOCUMENTS keys.
	 */
	public static final String PARAMETER_GUIDE = COMMAND + ".parameter.guide";
	
	private static final Logger LOG = Logger.getLogger(ShowUserGuideHandler.class);
	/**
	 * The paths are relative to the root of the manuals bundle, and execute resolves them with
	 * FileLocator.find.
	 */
	private static final String L3_USER_GUIDE_PATH = "docs/Ruskin User Guide (Standard loggers) 0006105revH.pdf";
	private static final String L2_USER_GUIDE_PATH = "docs/Ruskin User Guide (Standard loggers) 0000703revB.pdf";
	private static final String L1_USER_GUIDE_PATH = "docs/Ruskin User Guide (Standard loggers) 0000083revB.pdf";
	private static final String SL3_USER_GUIDE_PATH = "docs/Ruskin User Guide (Compact loggers) 0006106revH.pdf";
	private static final String SL2_USER_GUIDE_PATH = "docs/Ruskin User Guide (Compact loggers) 0000215revB.pdf";
	private static final String SEN3_USER_GUIDE_PATH = "docs/Ruskin User Guide (Realtime sensors) 0003296revH.pdf";
	private static final String SL2CODA_USER_GUIDE_PATH = "docs/Ruskin User Guide (Realtime sensors) 0003296revB.pdf";
	private static final String MS310_USER_GUIDE_PATH = "docs/Ruskin User Guide (Micro-Salinometer) 0000086revB.pdf";
	private static final String L3_COMMAND_REFERENCE_PATH = "docs/RBR Command Reference (Standard L3 loggers) 0005199revH.pdf";
	private static final String QUARTZ_Q_INSTRUMENET_GUIDE_PATH = "docs/RBR Instrument Guide (RBRquartz3Q) 0008818revA.pdf";
	private static final String QUARTZ_BPR_ZERO_INSTRUMENET_GUIDE_PATH = "docs/RBR Instrument Guide (RBRquartz3BPR_zero) 0008819revA.pdf";
	
	/**
	 * These names are the keys the guide parameter must carry. The HashMap lookup is exact and
	 * case-sensitive, so "l3 user guide" finds nothing.
	 */
	private static final String L3_USER_GUIDE = "L3 user guide";
	private static final String L2_USER_GUIDE = "L2 user guide";
	private static final String L1_USER_GUIDE = "L1 user guide";
	private static final String SL3_USER_GUIDE = "SL3 user guide";
	private static final String SL2_USER_GUIDE = "SL2 user guide";
	private static final String SEN3_USER_GUIDE = "SEN3 user guide";
	private static final String SL2CODA_USER_GUIDE = "SL2CODA user guide";
	private static final String MS310_USER_GUIDE = "MS310 user guide";
	private static final String L3_COMMAND_REFERENCE = "L3 command reference";
	
	/**
	 * Lookup is exact, so the parameter value must contain the "/u00B3" text just as written here;
	 * Java only treats a backslash-u as an escape.
	 */
	private static final String QUARTZ_Q_INSTRUMENET_GUIDE = "RBRquartz/u00B3 Q RIG";
	private static final String QUARTZ_BPR_ZERO_INSTRUMENET_GUIDE = "RBRquartz/u00B3 BPR|zero RIG";
	
	/**
	 * Filled once when the class loads and only read after that. Each display name maps to one
	 * path.
	 */
	private static final Map<String, String> DOCUMENTS;
    //Add new pdf file to static{} block bellow to make available
	// to show on Ruskin UI.
    static {
        DOCUMENTS = new HashMap<>();
        DOCUMENTS.put(L3_USER_GUIDE, L3_USER_GUIDE_PATH);
        DOCUMENTS.put(L2_USER_GUIDE, L2_USER_GUIDE_PATH);
        DOCUMENTS.put(L1_USER_GUIDE, L1_USER_GUIDE_PATH);
        
        DOCUMENTS.put(SL3_USER_GUIDE, SL3_USER_GUIDE_PATH);
        DOCUMENTS.put(SL2_USER_GUIDE, SL2_USER_GUIDE_PATH);
        
        DOCUMENTS.put(SEN3_USER_GUIDE, SEN3_USER_GUIDE_PATH);
        DOCUMENTS.put(SL2CODA_USER_GUIDE, SL2CODA_USER_GUIDE_PATH);
        
        DOCUMENTS.put(MS310_USER_GUIDE, MS310_USER_GUIDE_PATH);
        DOCUMENTS.put(L3_COMMAND_REFERENCE, L3_COMMAND_REFERENCE_PATH);
        
        DOCUMENTS.put(QUARTZ_Q_INSTRUMENET_GUIDE, QUARTZ_Q_INSTRUMENET_GUIDE_PATH);
        DOCUMENTS.put(QUARTZ_BPR_ZERO_INSTRUMENET_GUIDE, QUARTZ_BPR_ZERO_INSTRUMENET_GUIDE_PATH);
    }

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String guide = event.getParameter(PARAMETER_GUIDE);
		// With no guide parameter the command does nothing, and no error is raised.
		if (guide == null || guide.isEmpty())
		{
			return null;
		}
		String guidePath = DOCUMENTS.get(guide);
		// A name missing from DOCUMENTS also ends quietly.
		if (guidePath == null || guidePath.isEmpty())
		{
			return null;
		}
		try {
			IPath path = new Path(guidePath);			
			IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
			IWebBrowser webBrowser = browserSupport.getExternalBrowser();
			Bundle bundle = ManualPluginActivator.getDefault().getBundle();
			// find looks up the relative path in the manuals bundle. toFileURL then gives a file:
			// URL, extracting the file to a cache first if the bundle is packed, so that an
			// external browser can open it.
			URL url = FileLocator.find(bundle, path, Collections.emptyMap());
			URL fileUrl = FileLocator.toFileURL(url);
			webBrowser.openURL(fileUrl);
		} catch (Exception e) {
			// Every exception is logged at info level with only its message. It is then wrapped
			// with the original as its cause, so the command framework sees that the command
			// failed.
			LOG.info("Problem opening file: " + e.getMessage());
			throw new ExecutionException(e.getMessage(), e);
		}
		
		// The command has no result, so it returns null on success as well.
		return null;
	}
}
