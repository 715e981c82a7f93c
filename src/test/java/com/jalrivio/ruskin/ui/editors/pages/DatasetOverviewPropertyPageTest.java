/*
 * Writes the same four-line file under three names that differ in extension and letter case. It
 * saves the comment "new" through modifyComment and checks that afterwards the file differs only
 * in its COMMENT line.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Comment save of a legacy text dataset (.hex, .dat, .HEX ...): the header gets the comment and every other line is kept.
 */
class DatasetOverviewPropertyPageTest {

	@TempDir
	Path dir;

	@Test
	void savingACommentKeepsTheFileWhateverItsExtension() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// The page is built with no parent and no model, since only modifyComment is used.
		DatasetOverviewPropertyPage page = new DatasetOverviewPropertyPage(null, "id", "title", null);
		for (String name : new String[] { "run.hex", "run.dat", "RUN.HEX" }) {
			Path file = Files.write(dir.resolve(name),
					List.of("Model=XR-420", "COMMENT: old", "Memory type: 16M", "0A0B0C"), StandardCharsets.UTF_8);

			// The file name is the failure message, so a failure shows which extension broke.
			assertTrue(page.modifyComment(file.toString(), "new"), name);

			assertEquals(List.of("Model=XR-420", "COMMENT: new", "Memory type: 16M", "0A0B0C"),
					Files.readAllLines(file, StandardCharsets.UTF_8), name);
		}
	}
}
