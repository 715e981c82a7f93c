package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.RuntimeOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Restores the execute permission on the executables of the bundled JRE when it has been lost.
 *
 * <p>Files that are already executable are left alone, and a failure to change a file is logged
 * rather than aborting.
 */
final class JreExecutableRepair {

	private static final Logger LOG = Logger.getLogger(JreExecutableRepair.class);

	/**
	 * Sets {@code +x} on the bundled JRE's helpers and binaries. Does nothing on Windows.
	 */
	static void run() {
		if (RuntimeOptions.isWindows()) {
			return;
		}
		String javaHome = System.getProperty("java.home");

		// Without java.home there is no JRE path to repair.
		if (javaHome == null || javaHome.isBlank()) {
			return;
		}
		List<File> candidates = new ArrayList<>();

		/*
		 * The process-spawning helpers in lib/, plus every file in bin/.
		 */
		candidates.add(new File(javaHome, "lib/jspawnhelper"));
		candidates.add(new File(javaHome, "lib/jexec"));

		File binDir = new File(javaHome, "bin");
		// Null when bin does not exist or cannot be read; then only the lib helpers are checked.
		File[] binFiles = binDir.listFiles(File::isFile);

		if (binFiles != null) {
			for (File binFile : binFiles) {
				candidates.add(binFile);
			}
		}
		int repaired = 0;
		List<String> unrepairable = new ArrayList<>();

		for (File candidate : candidates) {
			// Missing helpers and files that already run are skipped, so a healthy JRE needs no
			// writes.
			if (!candidate.isFile() || candidate.canExecute()) {
				continue;
			}

			/*
			 * Executable for everybody, not only the owner.
			 */
			boolean restored = candidate.setExecutable(true, false);

			if (restored) {
				repaired++;
			} else {
				// Collected so the warning names every file and gives one chmod command for them
				// all.
				unrepairable.add(candidate.getAbsolutePath());
			}
		}

		if (repaired > 0) {
			LOG.info("Restored the execute permission on " + repaired
					+ " bundled JRE binaries under " + javaHome
					+ " (lost during install/update; required to launch subprocesses).");
		}

		if (!unrepairable.isEmpty()) {
			LOG.warn("Could not restore the execute permission on " + unrepairable
					+ ". Subprocess launches may fail (\"posix_spawn failed\"); to fix manually, run:"
					+ " chmod +x " + String.join(" ", unrepairable));
		}
	}

	private JreExecutableRepair() {
	}
}
