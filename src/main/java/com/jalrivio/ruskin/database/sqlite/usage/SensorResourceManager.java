package com.jalrivio.ruskin.database.sqlite.usage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Class that manages the Sensor Resources.
 *
 */
public class SensorResourceManager {

	private static final Logger LOG = Logger.getLogger(SensorResourceManager.class);
	
	Reader reader = null;
	Configuration configuration;
	Bundle bundle;
	Path configPath;
	/**
	 * Resolved inside the bundle below, so the file is looked up as docs/SensorConfiguration.xml
	 * within it.
	 */
	String binDocs = File.separator + "docs" + File.separator;

	String configFilename = "SensorConfiguration.xml"; 
	
	/**
	 * Default Constructor for creating a new SensorResourceManager.
	 */
	public SensorResourceManager() {
		bundle = Platform.getBundle("com.jalrivio.ruskin.database.sqlite");
		configPath = new Path(binDocs + configFilename);
	}
	
	/**
	 * Method that returns the bundle that holds the sensor resource files.
	 * @return
	 */
	public Bundle getBundle() {
		return bundle;
	}
	
	/**
	 * Method that returns the reader of the resource file.
	 * @return
	 */
	public Reader getReader() {
		// Returns null if the bundle lacks the file; toFileURL may then fail, and the error is
		// only logged.
		URL configURL = FileLocator.find(bundle, configPath, null);
		try {
			reader = Resources.getUrlAsReader( FileLocator.toFileURL(configURL).toString());
		} catch (IOException e) {
			LOG.error("Error opening configuration file input stream ("  + e.getMessage() + ")");
		}
		// Null when opening failed; the reader is kept in a field, so a later failed call returns
		// the earlier reader.
		return reader;
	}
}
