/*
 * Tests that a comment region whose label and text contain commas and quotes comes out of the zip
 * text export as valid CSV. The test inserts the region into a generated rsk file and reads the
 * file back as a dataset. It then writes the zip and parses the comments entry.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The comment annotations entry of the text (zip) export, read back as CSV.
 */
public class CommentAnnotationTextFileTest {

	@TempDir
	Path dir;

	@Test
	public void labelAndCommentWithCommasStayInTheirColumns() throws Exception {
		Path file = RskTestFiles.write(dir.resolve("cast.rsk"));
		// Starts the region ten sample periods after the start and makes it one period long.
		long t = RskTestFiles.START + 10 * RskTestFiles.PERIOD;
		RskFileManager rsk = RskFileManager.open(file.toString());
		// The file is closed in finally, so the region is written before the reader opens the same
		// path.
		try {
			rsk.insertRegion(1, new CommentRegion(-1, t, t + RskTestFiles.PERIOD, "Station 4, cast 2", "Calm, \"clear\" sky"));
		} finally {
			rsk.close();
		}
		RSKDBReader reader = new RSKDBReader(file.toFile());
		reader.readData();
		Path out = dir.resolve("cast.zip");
		// Closing the writer through try-with-resources completes the zip before it is opened for
		// reading.
		try (RTextZipFileDataWriter writer = new RTextZipFileDataWriter(out.toString(), reader.getDataset())) {
			writer.writeData();
		}

		try (ZipFile zip = new ZipFile(out.toFile())) {
			// The entry is found by its suffix alone, because the start of its name comes from the
			// export.
			var entry = zip.stream().filter(e -> e.getName().endsWith("_annotations_comments.txt")).findFirst().orElseThrow();
			// Blank lines are skipped, so only the header row and the single region row count.
			List<CSVRecord> rows = CSVFormat.DEFAULT.withIgnoreEmptyLines()
					.parse(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)).getRecords();
			assertEquals(2, rows.size());
			// Columns 2 and 3 must hold the label and comment whole, with the quotes unescaped
			// back.
			assertEquals(List.of("Station 4, cast 2", "Calm, \"clear\" sky"), List.of(rows.get(1).get(2), rows.get(1).get(3)));
			// A row length of exactly 4 shows that no comma split a field into extra columns.
			assertEquals(4, rows.get(1).size());
		}
	}
}
