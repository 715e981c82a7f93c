package com.jalrivio.ruskin.manuals;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Gives access to the bundle {@value #BUNDLE_ID}, which holds the program's user guides.
 * When no bundle of that id is installed, the program's own bundle is used.
 */
public final class ManualPluginActivator {

	public static final String BUNDLE_ID = "com.jalrivio.ruskin.manuals";

	private static ManualPluginActivator instance;

	private ManualPluginActivator() {
	}

	public static synchronized ManualPluginActivator getDefault() {
		if (instance == null) {
			instance = new ManualPluginActivator();
		}
		return instance;
	}

	public Bundle getBundle() {
		// Platform.getBundle needs a running platform; outside it, or when the manuals bundle is
		// absent, this class's own bundle is used, which can itself be null.
		final Bundle bundle = Platform.isRunning() ? Platform.getBundle(BUNDLE_ID) : null;
		return bundle != null ? bundle : FrameworkUtil.getBundle(ManualPluginActivator.class);
	}
}
