package com.jalrivio.ruskin.common;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;

/**
 * <p>
 * The run-time state of the program: the operating system, the signed-in technician and the
 * facility they work for, and the operational modes.
 * </p>
 * <p>
 * The debug (QA), factory and developer modes are switched on the facility preference page and are
 * granted only while a technician whose account holds the matching right is signed in; signing out
 * ends them. They are kept in memory only, so no stored setting can turn them on.
 * </p>
 * <p>
 * The laboratory modes (TCal, TCal server, calibration, RAD) are asked for with the program
 * arguments -tcal, -tcalserver, -calibration and -rad and hold from the start (the TCal server
 * starts with the window, before anyone can sign in); what needs a right still checks it.
 * </p>
 */
public final class RuntimeOptions {

	private static final Logger LOG = Logger.getLogger(RuntimeOptions.class);

	/** Program arguments that ask for the laboratory modes. */
	private static final String ARG_TCAL = "-tcal";
	private static final String ARG_TCAL_SERVER = "-tcalserver";
	private static final String ARG_CALIBRATION = "-calibration";
	private static final String ARG_RAD = "-rad";

	/** System property set by the automated UI tests. */
	private static final String UI_TEST_PROPERTY = "com.jalrivio.ruskin.uitest";

	/** Preference written whenever the modes or the signed-in account change, so listeners refresh. */
	private static final String MODES_CHANGED_KEY = "runtimeModesChanged";

	/** Facility name of Tritech, whose calibration pages differ. */
	private static final String TRITECH_FACILITY = "Tritech";

	/** Certificate logo when the facility has none. */
	private static final String DEFAULT_LOGO = "/icons/factory/certificate/RBR_logo.png";

	/** Page size of certificates when the facility sets none. */
	private static final String DEFAULT_DOCUMENT_SIZE = "A4";

	/** Temperature residual tolerance (degrees C) when the facility sets none. */
	private static final double DEFAULT_TEMPERATURE_TOLERANCE = 0.002;

	/**
	 * Locale.ROOT keeps the lower-casing independent of the user's locale. Without the property
	 * the name is "", and no OS test matches.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private static SFTechnician technician;

	/**
	 * Kept in memory only; empty whenever nobody is signed in.
	 */
	private static String password = "";

	private static boolean debugMode;

	private static boolean factoryMode;

	private static boolean developerMode;

	private RuntimeOptions() {
	}

	/* Operating system */

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}

	/* Sign-in */

	/**
	 * Signs a technician in with their Salesforce account. Any mode of a previous account ends.
	 *
	 * @return true when signed in, false when the user name or password was refused
	 * @throws SalesforceException when the sign-in could not be checked
	 */
	public static boolean login(String userName, String userPassword) throws SalesforceException {
		// The account is checked before the lock is taken, so the getters are not blocked during
		// the network call.
		final SFTechnician signedIn = SalesforceConnection.login(userName, userPassword);
		synchronized (RuntimeOptions.class) {
			// Modes end even when the sign-in is refused. The previous technician is then replaced
			// by null.
			clearModes();
			technician = signedIn;
			password = signedIn == null ? "" : userPassword;
		}
		LOG.info(signedIn == null ? "Sign-in refused for " + userName : "Signed in: " + userName);
		// Called outside the lock, so listeners that read the state don't run while it is held.
		modesChanged();
		return signedIn != null;
	}

	/**
	 * Signs the technician out; every mode ends.
	 */
	public static void logout() {
		synchronized (RuntimeOptions.class) {
			clearModes();
			technician = null;
			password = "";
		}
		SalesforceConnection.close();
		modesChanged();
	}

	/**
	 * Called when the workbench shuts down: signs out.
	 */
	public static void shutdown() {
		synchronized (RuntimeOptions.class) {
			clearModes();
			technician = null;
			password = "";
		}
		// Unlike logout, no change notice is written.
		SalesforceConnection.close();
	}

	private static void clearModes() {
		debugMode = false;
		factoryMode = false;
		developerMode = false;
	}

	public static synchronized boolean hasValidUserCredentials() {
		return technician != null;
	}

	/**
	 * @return the signed-in technician, or null
	 */
	public static synchronized SFTechnician getTechnician() {
		return technician;
	}

	/**
	 * @return the password of the signed-in technician, empty when nobody is signed in
	 */
	public static synchronized String getPassword() {
		return password;
	}

	/**
	 * The operator recorded with data and certificates: the signed-in technician's user name, else
	 * the user of the computer.
	 */
	public static synchronized String getOperator() {
		if (technician != null && technician.getUserName() != null) {
			return technician.getUserName();
		}
		return System.getProperty("user.name", "");
	}

	public static synchronized String getOperatorFullName() {
		return technician == null ? "" : technician.getFullName();
	}

	public static synchronized String getOperatorFirstName() {
		return technician == null ? "" : technician.getFirstName();
	}

	/* Facility of the signed-in technician */

	public static synchronized String getFacilityId() {
		return technician == null ? "" : technician.getFacilityId();
	}

	public static synchronized String getFacilityName() {
		return technician == null ? "" : technician.getFacilityName();
	}

	public static synchronized String getFacilityFooterText() {
		return technician == null ? "" : technician.getFacilityFooterText();
	}

	/**
	 * @return the facility logo image (the program's certificate logo when the facility has none), or
	 *         null when nobody is signed in
	 */
	public static synchronized byte[] getFacilityLogo() {
		if (technician == null) {
			return null;
		}
		if (technician.getFacilityLogo() != null) {
			return technician.getFacilityLogo();
		}
		// The logo resource is read again on every call.
		try (InputStream in = RuntimeOptions.class.getResourceAsStream(DEFAULT_LOGO)) {
			if (in == null) {
				LOG.error("No certificate logo " + DEFAULT_LOGO);
				return null;
			}
			return in.readAllBytes();
		} catch (IOException e) {
			LOG.error("No certificate logo " + DEFAULT_LOGO, e);
			return null;
		}
	}

	/**
	 * @return the page size name of the facility's certificates (A4 unless the facility sets one)
	 */
	public static synchronized String getFacilityDocumentSize() {
		final String size = technician == null ? null : technician.getFacilityDocumentSize();
		// Null or blank falls back to A4.
		return size == null || size.isBlank() ? DEFAULT_DOCUMENT_SIZE : size;
	}

	public static synchronized double getTemperatureTolerance() {
		final Double tolerance = technician == null ? null : technician.getTemperatureTolerance();
		// Null falls back to 0.002 degrees C.
		return tolerance == null ? DEFAULT_TEMPERATURE_TOLERANCE : tolerance;
	}

	public static synchronized boolean isCalibrationFacility() {
		return technician != null && technician.isCalibrationFacility();
	}

	public static synchronized boolean isTritechFacility() {
		// The facility name is compared ignoring case.
		return technician != null && TRITECH_FACILITY.equalsIgnoreCase(technician.getFacilityName());
	}

	/* Rights of the signed-in technician */

	public static synchronized boolean isDebugAuthorized() {
		return technician != null && technician.isDebugAuthorized();
	}

	public static synchronized boolean isFactoryAuthorized() {
		return technician != null && technician.isFactoryAuthorized();
	}

	public static synchronized boolean isDeveloperAuthorized() {
		return technician != null && technician.isDeveloperAuthorized();
	}

	public static synchronized boolean isCalibrationAuthorized() {
		return technician != null && technician.isCalibrationAuthorized();
	}

	/**
	 * True when the signed-in technician works for the manufacturer: holds the factory or the
	 * developer right.
	 */
	public static boolean hasFactoryRole() {
		// Counts rights only, not whether the factory or developer mode is on.
		return isFactoryAuthorized() || isDeveloperAuthorized();
	}

	/**
	 * True for everyone without the factory role.
	 */
	public static boolean isCustomer() {
		return !hasFactoryRole();
	}

	/* Operational modes */

	/**
	 * Switches debug (QA) mode; it can only be switched on with the debug right.
	 */
	public static void setDebugMode(boolean enabled) {
		synchronized (RuntimeOptions.class) {
			// The right is checked when switching, and isDebug checks it again, so the flag alone
			// never grants the mode.
			debugMode = enabled && isDebugAuthorized();
		}
		modesChanged();
	}

	/**
	 * Switches factory mode; it can only be switched on with the factory right.
	 */
	public static void setFactoryMode(boolean enabled) {
		synchronized (RuntimeOptions.class) {
			factoryMode = enabled && isFactoryAuthorized();
		}
		modesChanged();
	}

	/**
	 * Switches developer mode; it can only be switched on with the developer right.
	 */
	public static void setDeveloperMode(boolean enabled) {
		synchronized (RuntimeOptions.class) {
			developerMode = enabled && isDeveloperAuthorized();
		}
		modesChanged();
	}

	public static synchronized boolean isDebug() {
		// Needs both the flag and the right. The nested synchronized call re-enters the same lock.
		return debugMode && isDebugAuthorized();
	}

	/**
	 * Diagnostic views and commands go with debug (QA) mode.
	 */
	public static boolean isDiagnostic() {
		return isDebug();
	}

	public static synchronized boolean isFactory() {
		return factoryMode && isFactoryAuthorized();
	}

	public static synchronized boolean isDeveloper() {
		return developerMode && isDeveloperAuthorized();
	}

	public static boolean isTcal() {
		return hasArgument(ARG_TCAL);
	}

	public static boolean isTcalServer() {
		return hasArgument(ARG_TCAL_SERVER);
	}

	public static boolean isCalibration() {
		return hasArgument(ARG_CALIBRATION);
	}

	public static boolean isRad() {
		return hasArgument(ARG_RAD);
	}

	/**
	 * True while the automated UI tests drive the program (file dialogs are then answered without
	 * a native dialog).
	 */
	public static boolean isUITest() {
		// True only when the property is set to "true", ignoring case.
		return Boolean.getBoolean(UI_TEST_PROPERTY);
	}

	/**
	 * The start page may show the online background, except under the automated UI tests.
	 */
	public static boolean isDynamicOnlineContentSupported() {
		return !isUITest();
	}

	private static boolean hasArgument(String argument) {
		final List<String> arguments;
		try {
			// Outside a running Eclipse platform, for example in unit tests, no argument is
			// present.
			arguments = Platform.isRunning() ? Arrays.asList(Platform.getApplicationArgs()) : List.of();
		} catch (RuntimeException | LinkageError e) {
			// LinkageError covers the Eclipse runtime classes being absent; every mode then reads
			// false.
			return false;
		}
		// Case-insensitive: "-TCAL" and "-tcal" both count.
		return arguments.stream().anyMatch(argument::equalsIgnoreCase);
	}

	/**
	 * Tells the preference listeners (command enablement, window title) that the modes changed.
	 */
	private static void modesChanged() {
		// nanoTime makes each written value differ, so every call fires the listeners, even when
		// no mode changed.
		RBRPreferences.setString(MODES_CHANGED_KEY, Long.toString(System.nanoTime()));
	}
}
