/*
 * Resolves a configuration file name to a "docs" folder inside the com.jalrivio.ruskin.rcp bundle
 * and opens it as a character reader through MyBatis Resources.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import org.apache.ibatis.io.Resources;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Locates config files inside the com.jalrivio.ruskin.rcp bundle's docs folder and opens them as
 * readers.
 */
public class ResourceManager {

	private static final Logger LOG = Logger.getLogger(ResourceManager.class);
	
	public static Reader getReader(String configurationFileName) {

		Reader reader = null;
		// The folder prefix is built with File.separator, so the name "usage.xml" becomes
		// "/docs/usage.xml" on Unix hosts.
		String binDocs = File.separator + "docs" + File.separator;
		Bundle bundle = Platform.getBundle("com.jalrivio.ruskin.rcp");
		Path configPath = new Path(binDocs + configurationFileName);

		URL configURL = FileLocator.find(bundle, configPath, null);

		try {
			reader = Resources
					.getUrlAsReader(FileLocator.toFileURL(configURL).toString());
		} catch (IOException e) {
			// An IOException is logged and swallowed, so callers get null back and must check for
			// it.
			LOG.error("Error opening configuration file input stream ("
					+ e.getMessage() + ")");
		}

		return reader;
	}

}
