package com.jalrivio.ruskin.data.pdf;

import java.io.IOException;
import java.net.URL;

/**
 * Retrieves path to a file.
 */
public interface ResourceLocator {
	
	/**
	 * Returns a URL for the given file path.
	 */
	URL getPathFor(String filePath) throws IOException;
}
