package com.jalrivio.ruskin.common;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Work done once before the workbench starts: the program's folders (data, realtime, log, GPS) are
 * created when missing, so the first download, recording or log write finds them.
 */
public final class StartUpFactory {

	private static final Logger LOG = Logger.getLogger(StartUpFactory.class);

	private StartUpFactory() {
	}

	public static void initialize() {
		for (String directory : new String[] { RBRPreferences.getDataStoreDirectory(), RBRPreferences.getRealtimeDirectory(),
				RBRPreferences.getLogFileDirectory(), RBRPreferences.getGpsFilesDirectory() }) {
			try {
				// No-op when the folder exists. Each folder is tried on its own, so one failure is
				// logged and the others are still created.
				Files.createDirectories(Paths.get(directory));
			} catch (IOException | RuntimeException e) {
				LOG.error("Can't create the folder " + directory + ": " + e.getMessage(), e);
			}
		}
	}
}
