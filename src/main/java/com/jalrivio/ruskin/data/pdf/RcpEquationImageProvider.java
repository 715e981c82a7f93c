/*
 * Resolves image resource keys to a URL, a file stream or raw bytes. Keys are looked up in the
 * images bundle when the platform supplies one, and on the class path otherwise. The stream and
 * byte methods both go through getUrl.
 */
package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.images.Activator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class RcpEquationImageProvider implements EquationImageProvider {

	@Override
	public FileInputStream getFileInputStream(String resourceKey) throws IOException {
		// FileLocator.toFileURL turns a bundle URL into a file: URL whose path FileInputStream can
		// open.
		return new FileInputStream(FileLocator.toFileURL(getUrl(resourceKey)).getPath());
	}

	@Override
	public URL getUrl(String resourceKey) throws IOException {
		Bundle bundle = Activator.getDefault().getBundle();
		Path path = new Path(resourceKey);
		// Outside the platform (no bundle) the image is a class path resource, as in images.Activator.
		return bundle == null ? getClass().getClassLoader().getResource(resourceKey)
				: FileLocator.find(bundle, path, Collections.emptyMap());
	}

	@Override
	public byte[] getFileBytes(String resourceKey) throws IOException {
		try (InputStream is = getFileInputStream(resourceKey)) {
			byte[] targetArray = new byte[is.available()];
			is.read(targetArray);
			return targetArray;
		}
	}

}
