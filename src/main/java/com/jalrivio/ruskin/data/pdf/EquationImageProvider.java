package com.jalrivio.ruskin.data.pdf;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * For an image path this interface can provide an image as a url or an input stream representing the equation the
 * caller is trying to represent.
 */
public interface EquationImageProvider {
	/**
	 * All three methods take the same image path and expose the same equation image in different
	 * forms.
	 */
	FileInputStream getFileInputStream(String imagePath) throws IOException;

	URL getUrl(String imagePath) throws IOException;

	byte[] getFileBytes(String imagePath) throws IOException;
}
