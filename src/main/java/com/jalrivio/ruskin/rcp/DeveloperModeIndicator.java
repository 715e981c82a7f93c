package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.ui.css.core.engine.CSSEngine;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Makes developer mode visible in the workbench window:
 *
 * <ol>
 * <li>applying the default stylesheet and, in developer mode, the developer-mode
 * stylesheet;</li>
 *
 * <li>adding the updates stream to the shell title for the factory role;</li>
 *
 * <li>appending the "DEVELOPER" title marker in developer mode; and</li>
 *
 * <li>observing the preferences for changes while running and reflecting them
 * in the styling, tab markers, and title.</li>
 * </ol>
 *
 * To use this class, call the static {@link #buildTitle(boolean)} in
 * {@link ApplicationWorkbenchWindowAdvisor#preWindowOpen()} as an argument of
 * {@link IWorkbenchWindowConfigurer#setTitle(String)} before the window is
 * opened.
 *
 * Then, in
 * {@link ApplicationWorkbenchWindowAdvisor#postWindowOpen()}, instantiate a new
 * object of this class and call its {@link #install()} method. When the window
 * advisor is disposed, {@link ApplicationWorkbenchWindowAdvisor#dispose()}
 * invokes {@link #dispose()}.
 */
public final class DeveloperModeIndicator {

	/**
	 * Keeps the window title, stylesheets and tab markers in line with the developer-mode state,
	 * including when preferences change at run time.
	 */
	private static final Logger LOG = Logger.getLogger(DeveloperModeIndicator.class);

	/** The stylesheet applied in every mode. */
	static final String DEFAULT_STYLESHEET = "css/Default.css"; //$NON-NLS-1$

	/** The stylesheet applied for developer mode. */
	static final String DEVELOPER_STYLESHEET = "css/Developer.css"; //$NON-NLS-1$

	/** The marker appended to the shell title in developer mode. */
	static final String TITLE_MARKER = "DEVELOPER"; //$NON-NLS-1$

	/**
	 * System property whose value, when set, is appended to the title after a space and a tab.
	 */
	private static final String TITLE_INFO_PROPERTY = "ruskin.title_info"; //$NON-NLS-1$

	/** The window configurer whose title this instance manages. */
	private final IWorkbenchWindowConfigurer configurer;

	/** Draws the developer-mode tab markers. */
	private final DeveloperModeTabMarker tabMarker = new DeveloperModeTabMarker();

	/**
	 * Listener that re-applies this indicator on the UI thread when the
	 * preferences change.
	 */
	private final IEclipsePreferences.IPreferenceChangeListener listener = event -> Display.getDefault().asyncExec(this::apply);

	/** Whether the developer mode styling is currently applied. */
	private boolean styledAsDeveloper = false;

	/**
	 * Creates the indicator using the given window configurer. Use {@link #install}
	 * to register the listeners and apply the initial state.
	 */
	public DeveloperModeIndicator(IWorkbenchWindowConfigurer configurer) {
		this.configurer = configurer;
	}

	/**
	 * Returns the full title of the window, based on the product, version, updates
	 * stream (factory role only) and developer-mode state. When the
	 * {@code ruskin.title_info} system property is set, its value is appended.
	 *
	 * @param developer whether developer mode is on
	 *
	 * @return the title
	 */
	public static String buildTitle(boolean developer) {
		String productName = Platform.getProduct().getName();
		// The updates stream is shown only for the factory role; otherwise it is null and left out
		// of the title.
		String productVersion = Application.getProductVersion();
		String updatesStream = RuntimeOptions.hasFactoryRole() ? RBRPreferences.getUpdatesStream() : null;
		return buildTitle(productName, productVersion, updatesStream, developer, System.getProperty(TITLE_INFO_PROPERTY));
	}

	static String buildTitle(String productName, String version, String updatesStream, boolean developer, String titleInfo) {

		StringBuilder title = new StringBuilder();
		// Example: "Ruskin", "2.0", "beta", developer on, no title info gives "Ruskin v2.0 (beta)
		// DEVELOPER".
		title.append(productName).append(" v").append(version); //$NON-NLS-1$

		if (updatesStream != null) {
			title.append(String.format(" (%s)", updatesStream)); //$NON-NLS-1$
		}
		if (developer) {
			title.append(' ').append(TITLE_MARKER);
		}
		if (titleInfo != null) {
			title.append(" \t").append(titleInfo); //$NON-NLS-1$
		}

		return title.toString();
	}

	/**
	 * Parses the named stylesheet from the bundle resources and feeds it to the
	 * given engine. Throws whenever the stylesheet cannot be resolved or read.
	 */
	private static void parse(CSSEngine engine, String stylesheet) throws IOException {
		Bundle bundle = FrameworkUtil.getBundle(DeveloperModeIndicator.class);
		URL url = FileLocator.find(bundle, new Path(stylesheet), null);
		// FileLocator returns null for a missing resource; throwing here lets the caller handle it
		// the same way as a read error.
		if (url == null) {
			throw new IOException("Stylesheet not found in bundle: " + stylesheet); //$NON-NLS-1$
		}
		try (InputStream stream = url.openStream()) {
			engine.parseStyleSheet(stream);
		}
	}

	/**
	 * Applies the current developer-mode state: the shell title and, when the
	 * state changed, the CSS stylesheets and the tab markers.
	 */
	public void apply() {

		Shell shell = configurer.getWindow().getShell();
		// Preference events may arrive after the shell is gone; apply does nothing then.
		if (shell == null || shell.isDisposed()) {
			return;
		}

		boolean developer = RuntimeOptions.isDeveloper();

		String title = buildTitle(developer);
		// The title is set only when it differs from the shell text, which avoids needless
		// updates.
		if (!title.equals(shell.getText())) {
			configurer.setTitle(title);
		}

		// The stylesheets and markers are rebuilt only when developer mode changed; the first call
		// matters only when developer mode is on, since the field starts as false.
		if (developer == styledAsDeveloper) {
			return;
		}

		// The flag is updated before styling, so a failed stylesheet load is not retried until the
		// mode changes again.
		styledAsDeveloper = developer;
		applyStylesheets(shell, developer);
		tabMarker.redraw();
	}

	/**
	 * Unregisters the preference listener and disposes the tab marker. Pairs with
	 * the {@link #install()} method.
	 */
	public void dispose() {
		RBRPreferences.removePreferenceListener(listener);
		tabMarker.dispose();
	}

	/**
	 * Installs the preference listener and the tab marker, then applies the
	 * current state.
	 */
	public void install() {
		// The listener is registered before the first apply, so a change made during install is
		// picked up by a later apply.
		RBRPreferences.addPreferenceListener(listener);
		tabMarker.install(configurer.getWindow().getShell());
		apply();
	}

	/**
	 * Applies the default stylesheet plus a possible developer-mode stylesheet to
	 * the given shell. An absent CSS engine is logged and ignored.
	 *
	 * @param shell     the shell to style
	 * @param developer whether the developer-mode stylesheet should be applied
	 */
	private void applyStylesheets(Shell shell, boolean developer) {

		CSSEngine engine = WidgetElement.getEngine(shell.getDisplay());
		if (engine == null) {
			String message = "No CSS engine on the display; the developer styling cannot be applied"; //$NON-NLS-1$
			LOG.warn(message);
			return;
		}

		try {
			// Resetting the engine first keeps developer rules from staying in effect after
			// developer mode is turned off.
			engine.reset();
			// The default sheet is parsed first so that the developer sheet, parsed after it, can
			// override its rules.
			parse(engine, DEFAULT_STYLESHEET);
			if (developer) {
				parse(engine, DEVELOPER_STYLESHEET);
			}
		}
		catch (IOException e) {
			String message = "Could not load the application stylesheets: " + e.getMessage(); //$NON-NLS-1$
			LOG.error(message, e);
			// After a load failure, nothing is applied; the shell keeps the styling it already
			// had.
			return;
		}

		// The true argument applies the styles to the shell and all its child widgets.
		engine.applyStyles(shell, true);
	}
}
