package com.jalrivio.ruskin.images;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * <p>
 * The program's icon library. Icons are files of the program's bundle, asked for by their path
 * relative to the bundle root (e.g. "icons/status/error_16.png").
 * </p>
 * <p>
 * The image registry loads an icon the first time its path is asked for and keeps it until the
 * display is disposed.
 * </p>
 */
public final class Activator {

	private static Activator instance;

	private ImageRegistry imageRegistry;

	private Activator() {
	}

	/**
	 * Created lazily on first use; synchronized so two threads never build two instances.
	 */
	public static synchronized Activator getDefault() {
		if (instance == null) {
			instance = new Activator();
		}
		return instance;
	}

	/**
	 * @return the bundle holding the icons
	 */
	public Bundle getBundle() {
		return FrameworkUtil.getBundle(Activator.class);
	}

	/**
	 * An image descriptor for the icon at a bundle relative path.
	 *
	 * @return the descriptor, or the "missing image" descriptor when there is no such file
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		final Bundle bundle = getDefault().getBundle();
		// When the class is not loaded from an OSGi bundle, FrameworkUtil gives no bundle, so the
		// icon is looked up on the class path instead.
		final URL url = bundle == null ? Activator.class.getClassLoader().getResource(path)
				: FileLocator.find(bundle, new Path(path), null);
		return url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url);
	}

	/**
	 * Same as {@link #getImageDescriptor(String)}.
	 */
	public ImageDescriptor getIcon(String path) {
		return getImageDescriptor(path);
	}

	/**
	 * The shared registry; its keys are icon paths.
	 */
	public synchronized ImageRegistry getImageRegistry() {
		if (imageRegistry == null) {
			imageRegistry = new IconRegistry();
		}
		return imageRegistry;
	}

	/**
	 * A registry that registers an icon path the first time it is asked for.
	 */
	private static final class IconRegistry extends ImageRegistry {

		@Override
		public Image get(String key) {
			// Registering before the lookup means a path with no file is stored with the "missing
			// image" descriptor, so it is not searched for again.
			register(key);
			return super.get(key);
		}

		@Override
		public ImageDescriptor getDescriptor(String key) {
			register(key);
			return super.getDescriptor(key);
		}

		private void register(String key) {
			// Uses the superclass lookup so registering does not recurse through the overriding
			// getDescriptor; a null key is passed on unregistered.
			if (key != null && super.getDescriptor(key) == null) {
				put(key, getImageDescriptor(key));
			}
		}
	}
}
