/*
 * Drives a Ruskin session from launch to exit. It picks the workspace, relaunching when the
 * selection asks for it, and publishes version and session system properties. It then points the
 * log files and usage database at their locations, opens the display and runs the workbench until
 * it closes. The workbench return code is mapped to an application exit code and logged, and
 * whatever the outcome, usage is recorded, the display disposed and the calibration validation
 * server stopped.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationServer;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.StartUpFactory;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.feature.FeatureDao;
import com.jalrivio.ruskin.ui.preferences.LoggerPreferencePage;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {

	public static final String PLUGIN_ID = "com.jalrivio.ruskin.rcp";

	public static final String APPLICATION_ID = PLUGIN_ID + ".Application";

	private static final String PRODUCT_ID = "com.jalrivio.ruskin.rcp.product";

	/**
	 * Twenty "=" characters; inform swaps each "=" for its spacer to build the banner on either
	 * side of a message.
	 */
	private static final String SPACERS = String.join("", Collections.nCopies(20, "="));

	public static final String TEST_MODE = "com.jalrivio.unittest";

	/**
	 * Read once at class load; only the exact value "true" of the TEST_MODE system property turns
	 * it on.
	 */
	private static final boolean IS_UNIT_TEST = System.getProperty(TEST_MODE, "false").equals("true");

	private Logger applicationLog;

	/**
	 * Looks up the installed product's version in the p2 profile, falling back to the bundle version.
	 *
	 * @return the version number of the instance
	 */
	public static String getProductVersion() {
		if (IS_UNIT_TEST) {
			return "";
		}
		// The bundle version is the answer whenever any step of the p2 lookup below yields null or
		// no product unit matches PRODUCT_ID.
		String defaultReturnValue = Activator.getInstance().getBundle().getVersion().toString();
		@SuppressWarnings("restriction")
		ProvisioningUI pui = ProvisioningUI.getDefaultUI();
		if (pui == null) {
			return defaultReturnValue;
		}
		String profileId = pui.getProfileId();
		ProvisioningSession session = pui.getSession();
		if (profileId == null || session == null) {
			return defaultReturnValue;
		}
		IProvisioningAgent agent = session.getProvisioningAgent();
		if (agent == null) {
			return defaultReturnValue;
		}
		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		if (profileRegistry == null) {
			return defaultReturnValue;
		}
		IProfile profile = profileRegistry.getProfile(profileId);
		if (profile == null) {
			return defaultReturnValue;
		}
		IQuery<IInstallableUnit> query = QueryUtil.createIUProductQuery();
		IQueryResult<IInstallableUnit> result = profile.query(query, null);
		if (result == null) {
			return defaultReturnValue;
		}
		// The first installable unit whose id equals PRODUCT_ID supplies the version; other
		// products in the profile are skipped.
		for (IInstallableUnit iu : result) {
			if (PRODUCT_ID.equals(iu.getId())) {
				return iu.getVersion().toString();
			}
		}
		return defaultReturnValue;
	}

	/**
	 * Records the features used during the session and completes the session event in the usage database.
	 */
	public void finishUsageGathering() {
		// Feature codes are stored on the session first, and the session event is completed after.
		RuskinInstrumentUsageManager.setSessionFeatures(FeatureDao.getAllFeatureCodes());
		RuskinInstrumentUsageManager.completeSessionEvent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	public Object start(IApplicationContext context) throws Exception {
		// Select the workspace directory first and set up output
		InstallationWorkspace.Selection workspaceSelection;
		try {
			workspaceSelection = InstallationWorkspace.select();
		} catch (IOException e) {
			// No display exists yet at this point, so one is created only to show the error and is
			// disposed before the application exits normally.
			Display display = PlatformUI.createDisplay();
			MessageDialog.openError(null, "Ruskin", "Ruskin can't open its workspace: " + e.getMessage());
			display.dispose();
			return EXIT_OK;
		}
		Optional<String> relaunch = workspaceSelection.relaunchCommandLine();
		if (relaunch.isPresent()){
			// Equinox relaunches with the command line held in eclipse.exitdata when start returns
			// EXIT_RELAUNCH, so the rest of startup is skipped in this run.
			System.setProperty("eclipse.exitdata", relaunch.get());
			return EXIT_RELAUNCH;
		}
		String fullVersion = getProductVersion();
		int lastPeriod = fullVersion.lastIndexOf('.');
		String splitVersion = fullVersion.substring(0, lastPeriod);
		System.setProperty("Ruskin.version", splitVersion);
		System.setProperty("Ruskin.fullversion", fullVersion);
		System.setProperty("Ruskin.sessionid", UUID.randomUUID().toString());

		String logdirectory = RBRPreferences.getLogFileDirectory();
		String logfile = Paths.get(logdirectory, "ruskin.log").toString();
		// All three log file names sit in the preferred log directory and are set before the
		// logger below is first obtained.
		Log4JLogger.setApplicationLoggerFilename(logfile);
		Log4JLogger.setInstrumentLogFilename(Paths.get(logdirectory, "ruskin_instrument.log").toString());
		Log4JLogger.setSerialLogFilename(Paths.get(logdirectory, "ruskin_serial.log").toString());

		applicationLog = Logger.getLogger(Application.class);
		inform("Ruskin Startup", "*");
		applicationLog.info(String.format("Version = %s,  Logfile = [%s], Library Path = [%s]", fullVersion, logfile, System.getProperty("java.library.path")));
		workspaceSelection.messages().forEach(applicationLog::info);
		// Every environment variable is logged by name and value at startup.
		for (Map.Entry<String, String> environmentVariable : System.getenv().entrySet()) {
			applicationLog.info(String.format("Environment variable %s = %s", environmentVariable.getKey(), environmentVariable.getValue()));
		}
		LoggerPreferencePage.updateLoggerLevel();

		JreExecutableRepair.run();

		// The database path is fixed here, before the display and the DatabaseInitializationThread
		// exist.
		DatabaseManager.setFilePath(getDbFilePath(workspaceSelection));

		// Prevent the workbench from running process in background
		try {
			IEclipsePreferences n = InstanceScope.INSTANCE.getNode("org.eclipse.ui.workbench");
			n.put("RUN_IN_BACKGROUND", Boolean.FALSE.toString());
			// flush writes the change to the preference store; a failure there is only logged, and
			// startup goes on.
			n.flush();
		} catch (BackingStoreException e) {
			applicationLog.error(e.getMessage(), e);
		}
		// Set Apache HTTP log level to INFO
		Logger.getLogger("org.apache.http").setLevel(Level.INFO);
		// Set ECF file transfer log level to INFO
		Logger.getLogger("org.eclipse.ecf.provider.filetransfer").setLevel(Level.INFO);

		Display display = PlatformUI.createDisplay();

		// Without a usable display, start returns null instead of an exit code, and this return
		// comes before the try block, so the finally steps do not run.
		if (display == null || display.isDisposed()) {
			return null;
		}

		// Database initialisation runs on its own thread, given the display, while the workbench
		// starts up.
		new DatabaseInitializationThread(display).start();

		try {
			StartUpFactory.initialize();
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			String closeText = "Normal Exit";
			// RETURN_OK keeps these defaults; a restart request maps to EXIT_RESTART, and
			// unstartable, emergency close and any other code are passed back as the raw workbench
			// return code.
			Integer returnStatus = EXIT_OK;
			switch (returnCode) {
			case PlatformUI.RETURN_UNSTARTABLE:
				closeText = "Cannot Start";
				returnStatus = returnCode;
				break;
			case PlatformUI.RETURN_RESTART:
				closeText = "Restart Requested";
				returnStatus = EXIT_RESTART;
				break;
			case PlatformUI.RETURN_EMERGENCY_CLOSE:
				closeText = "Emergency Close";
				returnStatus = returnCode;
				break;
			case PlatformUI.RETURN_OK:
				break;
			default:
				closeText = "Unknown Exit";
				returnStatus = returnCode;
				break;
			}

			inform(closeText);
			return returnStatus;
		} catch (Exception x) {
			// Any exception from StartUpFactory or the workbench run is logged with its stack
			// trace before the Terminating banner.
			applicationLog.error(x.getMessage(), x);
			inform("Terminating");
			return -1;
			// If an exception is thrown during start up Exit with a -1
		} finally {
			// Runs after both a normal return and the exception path: usage is recorded first,
			// then the display is disposed and the calibration validation server stopped.
			finishUsageGathering();
			display.dispose();
			CalibrationValidationServer.stop();
		}
	}

	/**
	 * When preferences report the database as not valid, its path is passed to
	 * DatabaseManager.renameDatabaseFile with the name Ruskin_old.db; the original path is
	 * returned in both cases.
	 */
	private String getDbFilePath(InstallationWorkspace.Selection workspaceSelection) {
		String currentDbFile = InstallationWorkspace.getDatabaseFile(workspaceSelection);

		//determine if current workspace db is compatible with this version
		if (!RBRPreferences.isRuskinDbValid()) {
			DatabaseManager.renameDatabaseFile(Paths.get(currentDbFile), "Ruskin_old.db");

		}
		return currentDbFile;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
		inform("Force Stopped");
	}

	/**
	 * Will write the given string to the current log delimited by the {@link #SPACERS}
	 * 
	 * @param msg
	 *            The string to write
	 */
	private void inform(String msg) {
		inform(msg, "=");
	}

	/**
	 * Will write the given string to the current log delimited using the given spacer.
	 * 
	 * @param msg
	 *            The string to write
	 * @param spacer
	 *            The string that the spacer will use in its creation
	 */
	private void inform(String msg, String spacer) {
		// Each "=" of SPACERS becomes the spacer, so "*" gives twenty asterisks on either side, as
		// in the startup banner, and a two-character spacer doubles the width.
		String dash = SPACERS.replace("=", spacer);
		applicationLog.info(String.format("%s %s %s", dash, msg, dash));
	}
}
