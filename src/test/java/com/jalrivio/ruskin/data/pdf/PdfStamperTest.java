package com.jalrivio.ruskin.data.pdf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stamping a PDF with the factory seal.
 */
public class PdfStamperTest {

	@Test
	public void missingSourceLeavesNoStampedFile(@TempDir Path folder) throws Exception {
		// The stamp file exists, so only the missing source can cause the failure.
		Path stamp = Files.createFile(folder.resolve("stamp.pdf"));
		Path destination = folder.resolve("report_stamped.pdf");
		// report.pdf is never created, and the IO error must come out unchecked.
		assertThrows(UncheckedIOException.class, () -> PdfStamper.addSeal(folder.resolve("report.pdf").toString(),
				stamp.toString(), "", destination.toString()));
		// A failed stamp must leave no partial output file behind.
		assertFalse(Files.exists(destination));
	}
}
