package com.jalrivio.ruskin.update;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Gives access to the bundle {@value #BUNDLE_ID}, which holds the program's driver installer files.
 * When no bundle of that id is installed, the program's own bundle is used.
 */
public final class Activator {

	public static final String BUNDLE_ID = "com.jalrivio.ruskin.update";

	private static Activator instance;

	private Activator() {
	}

	/**
	 * Synchronized so two threads calling it first cannot create two instances.
	 */
	public static synchronized Activator getDefault() {
		if (instance == null) {
			instance = new Activator();
		}
		return instance;
	}

	public Bundle getBundle() {
		// Outside a running platform no lookup is made. A missing bundle also falls back to the
		// bundle containing this class.
		final Bundle bundle = Platform.isRunning() ? Platform.getBundle(BUNDLE_ID) : null;
		return bundle != null ? bundle : FrameworkUtil.getBundle(Activator.class);
	}
}
