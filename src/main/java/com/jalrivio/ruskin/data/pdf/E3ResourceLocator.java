/*
 * Resolves a resource key to an entry inside this plug-in's OSGi bundle and returns it as a file
 * URL through the Eclipse FileLocator.
 */
package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.images.Activator;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class E3ResourceLocator implements ResourceLocator {

	@Override
	public URL getPathFor(String resourceKey) throws IOException {

		// Locate the resource within the current bundle
		Bundle bundle = Activator.getDefault().getBundle();
		Path path = new Path(resourceKey);
		URL url = FileLocator.find(bundle, path, Collections.emptyMap());

		// Convert to a file URL
		return FileLocator.toFileURL(url);
	}
}
