/*
 * Tests that a hex file read given an already cancelled progress monitor ends in
 * InterruptedException and does not finish normally.
 */
package com.jalrivio.ruskin.data.filereaders;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening a hex file through the progress monitor of File > Open.
 */
class HexFileDataReaderTest {

	@TempDir
	Path dir;

	@Test
	void cancellingTheMonitorEndsTheReadAsAnInterruption() throws Exception {
		// A one-line file is all the reader gets.
		Path file = Files.writeString(dir.resolve("data.hex"), "RBR 1050 1.00 012345\r\n");
		NullProgressMonitor monitor = new NullProgressMonitor();
		// The monitor is cancelled before run starts, so the first cancellation check the reader
		// makes sees it.
		monitor.setCanceled(true);
		try (HexFileDataReader reader = new HexFileDataReader(file.toFile())) {
			reader.setSkipAddingToOpenDatasets(true);
			assertThrows(InterruptedException.class, () -> reader.run(monitor));
		}
	}
}
