package com.jalrivio.ruskin.common.os;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Operating system helpers.
 */
public final class OsUtils {

	private static final Logger LOG = Logger.getLogger(OsUtils.class);

	/**
	 * Read once at class load; Locale.ROOT keeps the lowercasing independent of the user's locale.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private OsUtils() {
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}

	/**
	 * Ejects a mounted storage volume (an instrument's mass storage) on macOS with diskutil,
	 * waiting at most the given time for it.
	 *
	 * @return true when the volume was ejected
	 */
	public static boolean unmountStorageDevice(String volumeName, int timeoutMillis) {
		if (!isMac()) {
			return false;
		}
		try {
			// Arguments go as a list, not through a shell, so a volume name with spaces stays one
			// argument.
			final Process process = new ProcessBuilder(List.of("diskutil", "eject", "/Volumes/" + volumeName))
					.redirectErrorStream(true).start();
			// A timeout of 0 or less returns at once, so an eject that has not finished is
			// destroyed and reported as false.
			if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
				process.destroy();
				LOG.warn("Ejecting " + volumeName + " timed out");
				return false;
			}
			return process.exitValue() == 0;
		} catch (IOException e) {
			LOG.warn("Could not eject " + volumeName + ": " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
