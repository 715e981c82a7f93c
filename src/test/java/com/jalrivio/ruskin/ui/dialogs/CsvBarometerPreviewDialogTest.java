package com.jalrivio.ruskin.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Barometer correction > CSV preview: a file whose first row holds only separators, as a
 * spreadsheet writes an empty row, still opens the preview.
 */
class CsvBarometerPreviewDialogTest {

	@Test
	void opensAFileWhoseFirstRowIsEmpty(@TempDir Path dir) throws Exception {
		// Skipped without an X display, since SWT needs one to open a shell.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// The first row holds only separators, followed by one data row.
		Path csv = Files.writeString(dir.resolve("baro.csv"), ",,\n2024-05-01 12:00:00,101.3\n");
		Shell shell = new Shell(Display.getDefault());
		CsvBarometerPreviewDialog dialog = new CsvBarometerPreviewDialog(shell, csv.toString());
		// Non-blocking, so open returns and the test can go on.
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			// The empty first row is taken as the header.
			assertTrue(dialog.hasHeader());
		} finally {
			dialog.close();
			shell.dispose();
		}
	}
}
