package com.jalrivio.ruskin.rsk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reprocessing an opened dataset through the processor's own run().
 */
class BinaryProcessorTest {

	@TempDir
	Path dir;

	@Test
	void reprocessRunFinishesWithTheDatasetsReader() throws Exception {
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("cast.rsk")).toFile());
		reader.readData();
		RSKDataset ds = (RSKDataset) reader.getDataset();
		RskFile rsk = reader.getRskFile();
		// marked as the reader's reprocess job marks it before the processing starts
		rsk.insertDBInfo(DBType.PROCESSING.getName(), ds.getDBVersion().toString());

		BinaryProcessor processor = new BinaryProcessor(rsk, ds.getId(), new DownloadProperties(),
				ds.getFirmwareType().getTypeInteger(), ds.getLoggerModel(), false);
		processor.setDataset(ds);
		processor.run();

		// the run got to its end, which takes the processing mark off the file
		assertEquals(DBType.FULL, rsk.selectDBInfo().getType());
	}
}
